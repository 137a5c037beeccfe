/*
 * Mapped superclass that gives each subclassing entity an int primary key generated from the
 * database sequence mpp_sequence, plus shared column-length constants for subclass mappings.
 */
package pl.dormezo.mpp.domain.mp;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;

@MappedSuperclass
public class Identifiable {

	public static final int CODE_FIELD_LENGTH = 30;

	static final int NAME_FIELD_LENGTH = 500;

	static final int LONG_FIELD_LENGTH = 4000;

	static final int L100 = 100;

	static final int L200 = 200;

	/**
	 * Allocation size of the id sequence generator.
	 */
	public static final int HILO_SIZE = 100;

	public static final String HYPERON_SEQUENCE_NAME = "mpp_sequence";

	/**
	 * With allocationSize 100, the JPA provider can hand out up to 100 ids per sequence fetch
	 * before asking the database again.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "mpp_sequence_generator")
	@SequenceGenerator(name = "mpp_sequence_generator", sequenceName = HYPERON_SEQUENCE_NAME, allocationSize = HILO_SIZE)
	protected int id;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIdNotNull() {
		return getId();
	}

}
