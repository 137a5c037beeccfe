/*
 * Holds two integer login settings read from Spring properties when the component is created, and
 * gives value-based equals, hashCode and toString over both of them.
 */
package pl.dormezo.mpp.ui.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
final class LoginConfiguration {

	private final int maxLoginAttempts;
	private final int coolDown;

	/**
	 * When the mpp.login.attempts.limit and mpp.login.attempts.cooldown properties are absent, the
	 * values default to 3 and 20.
	 */
	LoginConfiguration(@Value("${mpp.login.attempts.limit:3}") int maxLoginAttempts, @Value("${mpp.login.attempts.cooldown:20}") int coolDown) {
		this.maxLoginAttempts = maxLoginAttempts;
		this.coolDown = coolDown;
	}

	public int getMaxLoginAttempts() {
		return this.maxLoginAttempts;
	}

	public int getCoolDown() {
		return this.coolDown;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof LoginConfiguration)) return false;
		final LoginConfiguration other = (LoginConfiguration) o;
		if (this.getMaxLoginAttempts() != other.getMaxLoginAttempts()) return false;
		if (this.getCoolDown() != other.getCoolDown()) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Both fields are folded in order, so the defaults 3 and 20 give (1*59+3)*59+20 = 3678.
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getMaxLoginAttempts();
		result = result * PRIME + this.getCoolDown();
		return result;
	}

	@Override
	public String toString() {
		return "LoginConfiguration(maxLoginAttempts=" + this.getMaxLoginAttempts() + ", coolDown=" + this.getCoolDown() + ")";
	}
}
