/*
 * JPA entity holding one key-value preference of a user; it owns the foreign key that
 * SystemUserJPA.preferences maps by user.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "system_user_preference")
@Getter
@Setter
public class SystemUserPreferenceJPA {

    @Id
    @SequenceGenerator(name = "system_user_pref_id_generator", sequenceName = "SEQ_SYSTEM_USER_PREFERENCE")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "system_user_pref_id_generator")
    private Integer id;
    @Column(name = "pref_key")
    private String key;
    @Column(name = "pref_value")
    private String value;
    /**
     * Set through SystemUserJPA.addPreference so both sides of the link agree before saving.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemUserJPA user;
}
