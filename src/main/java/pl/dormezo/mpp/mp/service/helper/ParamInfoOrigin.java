package pl.dormezo.mpp.mp.service.helper;

/** A temporary parameter prepared for activation (id and code) and the id of the parameter it comes from. */
public record ParamInfoOrigin(int pid, String code, int pidOrigin) {
}
