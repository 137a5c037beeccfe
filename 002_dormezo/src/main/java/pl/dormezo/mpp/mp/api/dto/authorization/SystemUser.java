package pl.dormezo.mpp.mp.api.dto.authorization;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import pl.dormezo.mpp.domain.UserStatus;

@Getter
@Setter
@ToString(of = {"id", "login", "status"})
public class SystemUser implements Serializable {

    private int id;
    private String login;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private UserStatus status;
    private Date createDate;
    private Set<SystemRole> roles = new HashSet<>();
    private Set<SystemUserPreference> preferences = new HashSet<>();
}
