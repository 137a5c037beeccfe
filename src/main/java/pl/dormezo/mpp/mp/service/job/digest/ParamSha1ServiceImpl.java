/*
 * Computes and stores each parameter's overall SHA-1 digest. calculateParamSha1 loads the
 * parameter, hashes its metadata through ParamSha1Helper, folds its stored row digests, and
 * combines the two results. getParamSha1 returns the digest already stored in the database when
 * there is one; otherwise it computes the digest and writes it back. calculateAndUpdateParamSha1
 * recomputes and stores the digest for every id it is given.
 */
package pl.dormezo.mpp.mp.service.job.digest;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.extract.ParamDigestDto;
import pl.dormezo.mpp.mp.api.exception.MpNoSuchParameterException;
import pl.dormezo.mpp.mp.dao.ParamDao;
import pl.dormezo.mpp.mp.dao.ParameterJdbcDao;
import pl.dormezo.mpp.mp.dao.ParameterRepository;
import pl.dormezo.mpp.mp.service.converter.ParameterConverter;
import pl.dormezo.mpp.mp.service.helper.ParamSha1;
import pl.dormezo.mpp.mp.service.helper.ParamSha1Helper;
import pl.dormezo.mpp.utils.Sha1Encryption;

@Service
public class ParamSha1ServiceImpl implements ParamSha1Service {

    private static final Logger log = LoggerFactory.getLogger(ParamSha1ServiceImpl.class);

    private final ParameterRepository parameterRepository;

    private final ParameterConverter paramConverter;

    private final ParamDao paramDao;

    private final ParameterJdbcDao parameterJdbcDao;

    public ParamSha1ServiceImpl(ParameterRepository parameterRepository, ParameterConverter paramConverter,
                                ParamDao paramDao, ParameterJdbcDao parameterJdbcDao) {
        this.parameterRepository = parameterRepository;
        this.paramConverter = paramConverter;
        this.paramDao = paramDao;
        this.parameterJdbcDao = parameterJdbcDao;
    }

    @Override
    @Transactional(readOnly = true)
    public ParamSha1 calculateParamSha1(int pid) {

        // An unknown id raises MpNoSuchParameterException before any hashing takes place.
        ParameterDto p = getParameter(pid);

        String headerSha1 = ParamSha1Helper.getHeaderSha1(p);
        String matrixSha1 = calculateRowsSha1(p);
        String sha1 = ParamSha1Helper.getSha1(headerSha1, matrixSha1);

        return new ParamSha1(p.getId(), p.getCode(), p.getLastUpdate(), sha1);
    }

    private ParameterDto getParameter(int pid) {
        return parameterRepository
                .findById(pid)
                .map(paramConverter::toDto)
                .orElseThrow(() -> new MpNoSuchParameterException(pid));
    }

    @Override
    @Transactional
    public ParamSha1 getParamSha1(int pid) {

        ParamDigestDto p = parameterJdbcDao.getParamSha1Info(pid);

        // A stored digest is returned as is, without recomputing it from current data.
        if (p.getDigest() != null) {
            return new ParamSha1(p);
        } else {
            // This is a call on this object itself, so it does not go through the Spring proxy; it
            // runs inside this method's writable transaction, not a read-only one.
            ParamSha1 result = calculateParamSha1(pid);

            // The update result is only logged, and the computed digest is returned even when the
            // update reports failure.
            boolean success = paramDao.updateDigest(pid, result.getSha1());
            log.debug("updated parameter: {} with digest: {}", success, result);

            return result;
        }
    }

    @Override
    @Transactional(readOnly = true)
    public String calculateRowsSha1(ParameterDto parameterDto) {
        // This uses the same folding as ParamSha1Helper.getMatrixSha1. For row digests "y","x", it
        // sorts them to "x","y", hashes "x" to h1, then hashes h1+"y". With no rows the result is
        // "".
        List<String> shaStore = parameterJdbcDao.getAllEntrySha1ForParameter(parameterDto.getId());

        // The list from the DAO is sorted in place, so it must be mutable.
        Collections.sort(shaStore);
        String sha = "";
        for (String s : shaStore) {
            sha = Sha1Encryption.encode(sha + s);
        }
        return sha;
    }

    @Override
    @Transactional
    public void calculateAndUpdateParamSha1(Set<Integer> parametersId) {
        // All ids are handled in one transaction, one after another. An exception for any id stops
        // the loop, and the ids after it are left unprocessed.
        for (int pid : parametersId) {
            ParamSha1 result = calculateParamSha1(pid);

            boolean success = paramDao.updateDigest(pid, result.getSha1());
            log.debug("updated parameter: {} with digest: {}", success, result);
        }
    }
}
