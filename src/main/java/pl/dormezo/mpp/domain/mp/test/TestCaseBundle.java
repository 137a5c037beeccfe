/*
 * Test-case bundle entity that takes its name, content and modification fields from BaseTestEntity
 * and adds an id drawn from SEQ_TEST_CASE_BUNDLE. The id has no setter, so only the generator
 * fills it.
 */
package pl.dormezo.mpp.domain.mp.test;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;

import lombok.Getter;

@Entity
@Getter
public class TestCaseBundle extends BaseTestEntity {

    @Id
    @SequenceGenerator(name = "testcasebundle_id_generator", sequenceName = "SEQ_TEST_CASE_BUNDLE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "testcasebundle_id_generator")
    private Integer id;
}
