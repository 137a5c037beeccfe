/*
 * Enumerates the lifecycle states of a system user; each constant resolves its display caption
 * from the message bundle once, when the enum class is initialized.
 */
package pl.dormezo.mpp.domain;

import pl.dormezo.mpp.utils.Messages;

public enum UserStatus {

    NEW_UNACTIVATED(Messages.message("domain.systemUser.status.newUnactivated")),
    ACTIVE(Messages.message("domain.systemUser.status.active")),
    SUSPENDED(Messages.message("domain.systemUser.status.blocked")),
    CLOSED(Messages.message("domain.systemUser.status.closed")),
    EXTERNAL(Messages.message("domain.systemUser.status.external"));

    private String caption;

    private UserStatus(String caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return caption;
    }
}
