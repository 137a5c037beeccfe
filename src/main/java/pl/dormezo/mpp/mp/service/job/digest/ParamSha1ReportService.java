/*
 * Compares each parameter entry's stored SHA-1 code with a freshly generated one and tallies
 * results per pid in a Sha1Report. verifySha1Values only counts, while repairSha1Values also
 * queues mismatching entries with their regenerated codes and writes them through ParamSha1Dao in
 * batches of up to 1000. Both read entries through the readFullEntries callback and advance a
 * ProgressLogger sized by countAllEntries.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.domain.mp.ParameterEntry;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.service.job.config.ProgressLogger;

@Service
public class ParamSha1ReportService {

    private static final Logger log = LoggerFactory.getLogger(ParamSha1ReportService.class);

    private ParamSha1Dao digestDao;

    private ParameterJdbcDao dao;

    public ParamSha1ReportService(ParamSha1Dao digestDao, ParameterJdbcDao dao) {
        this.digestDao = digestDao;
        this.dao = dao;
    }

    public Sha1Report verifySha1Values() {
        int total = digestDao.countAllEntries();
        log.debug("found {} entries to verify", total);

        ProgressLogger progress = new ProgressLogger(total, 5d);
        Sha1Report report = scanEntries(progress);
        progress.finished();

        // Only the verify path calls makeSummary; the repair path returns its report without it.
        report.makeSummary();
        return report;
    }

    public Sha1Report repairSha1Values() {
        Sha1Report report = new Sha1Report();

        int total = digestDao.countAllEntries();
        log.debug("found {} entries to verify", total);

        ProgressLogger progress = new ProgressLogger(total, 5d);
        List<UpdateSha1Request> buffer = new ArrayList<>(1000);
        dao.readFullEntries(entries -> {
            for (ParameterEntry pe : entries) {
                boolean correct = hasCorrectSha1(pe);

                if (correct) {
                    report.getParamReport(pe.getPid()).foundCorrect();
                } else {
                    report.getParamReport(pe.getPid()).foundIncorrect();
                    // hasCorrectSha1 has already overwritten the entry's code with the regenerated
                    // value, so the queued request carries the corrected SHA-1, not the stored
                    // one.
                    buffer.add(new UpdateSha1Request(pe.getId(), pe.getSha1Code()));
                }

                // When the 1000th mismatch is queued the buffer is written and cleared, so it
                // never holds more than 1000 requests however many entries are read.
                if (buffer.size() >= 1000) {
                    flushSha1Buffer(buffer);
                }

                progress.markDone(1);
            }
        });
        // Writes whatever remains below 1000, which can be an empty list when no mismatch is
        // pending.
        flushSha1Buffer(buffer);
        progress.finished();

        return report;
    }

    private void flushSha1Buffer(List<UpdateSha1Request> buffer) {
        digestDao.updateSha1Values(buffer);
        buffer.clear();
    }

    private Sha1Report scanEntries(ProgressLogger progress) {
        Sha1Report report = new Sha1Report();

        dao.readFullEntries(buffer -> {
            for (ParameterEntry pe : buffer) {
                Sha1ParamReport paramReport = report.getParamReport(pe.getPid());

                boolean correct = hasCorrectSha1(pe);

                if (correct) {
                    paramReport.foundCorrect();
                } else {
                    paramReport.foundIncorrect();
                }

                progress.markDone(1);
            }
        });

        return report;
    }

    private boolean hasCorrectSha1(ParameterEntry pe) {
        String sha1 = pe.getSha1Code();
        // generateSha1 replaces the entry's code, so the old value is captured first; a null
        // stored code never equals the new one and counts as incorrect.
        pe.generateSha1();
        return pe.getSha1Code().equals(sha1);
    }
}
