/*
 * JPA entity recording one login attempt: the user it concerned, when it happened and how it
 * ended, with ids drawn from the SEQ_LOGIN_EVENT sequence.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class LoginEvent {

    /**
     * Stored by constant name in login_result, so renaming a constant breaks existing rows.
     */
    public enum Type { SUCCESS, BAD_CREDENTIALS, ACCOUNT_INACTIVE, UNAUTHORIZED_ACCESS }

    @Id
    @SequenceGenerator(name = "login_event_id_generator", sequenceName = "SEQ_LOGIN_EVENT")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "login_event_id_generator")
    private Integer id;
    /**
     * Lazy, so the user row is read only when this field is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemUserJPA user;
    @Column(name = "event_date")
    private Date date;
    @Enumerated(EnumType.STRING)
    @Column(name = "login_result")
    private Type result;
}
