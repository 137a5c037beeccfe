/*
 * JPA entity linking an email address to a reset token and that token's status, with ids from the
 * SEQ_RESET_PASSWORD_TOKEN sequence.
 */
package pl.dormezo.mpp.domain;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ResetPasswordToken {

    @Id
    @SequenceGenerator(name = "reset_password_token_id_generator", sequenceName = "SEQ_RESET_PASSWORD_TOKEN")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "reset_password_token_id_generator")
    private Integer id;
    private String email;
    private String token;
    /**
     * Stored as the constant name, so renaming NEW, ACTIVE or CLOSED breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ResetPasswordStatus status;
}
