package pl.dormezo.mpp.mp.service.job.truncate;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * The truncate job's SQL finds an archived parameter, deletes its entries page by page, then the parameter with its levels and tags.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ParamTruncateDaoTest {

    private static final int ID = 7_400_001;

    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ParamTruncateDao dao;

    @Test
    void removesArchivedParameter() {
        jdbc.update("insert into Parameter (id, archive, arraySeparator, cacheable, dictionary, head, label, lastUpdate, name, nullable, slave, "
                + "workSessionId) values (?, 1, ',', 1, 0, 0, 'label', ?, 'truncate.param', 0, 0, 0)", ID, new Date(1000));
        jdbc.update("insert into ParameterLevel (levelType, id, code, label, orderNo, type, parameter_id_in) values ('input', ?, 'in', 'in', 0, 'string', ?)", ID, ID);
        jdbc.update("insert into Parameter_Category (parameters_id, categories_id) values (?, ?)", ID, ID);
        for (int i = 0; i < 3; i++) {
            jdbc.update("insert into ParameterEntry (id, level1, sha1Code, parameter_id) values (?, 'a', 'sha', ?)", ID + i, ID);
        }

        assertThat(dao.findArchiveParams(new Date(2000))).extracting(ParameterDto::getId, ParameterDto::getCode)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(ID, "truncate.param"));
        assertThat(dao.removeParamEntries(ID, 2)).isEqualTo(2);
        assertThat(dao.removeParamEntries(ID, 2)).isEqualTo(1);
        dao.removeEmptyParameter(ID);

        assertThat(jdbc.queryForObject("select (select count(*) from Parameter where id = ?) + (select count(*) from ParameterLevel where parameter_id_in = ?)"
                + " + (select count(*) from Parameter_Category where parameters_id = ?) from (values(0))", Integer.class, ID, ID, ID)).isZero();
    }
}
