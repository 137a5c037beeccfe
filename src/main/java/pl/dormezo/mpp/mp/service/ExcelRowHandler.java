package pl.dormezo.mpp.mp.service;

/** Receives the cell values of each sheet row read by {@link StreamExcelReader}. */
public interface ExcelRowHandler {

    void onRow(String[] row);
}
