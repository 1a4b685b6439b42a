package com.velnovo.laoshibang.datastructure;

import java.io.Serializable;
import java.util.Objects;

/**
 * Equal by type, the key the code sends and looks up, so the same subject under several grades
 * counts once in a set.
 */
public class Grade implements Serializable {
	private String id;
	private String name;
	private String type;

	public Grade(String id, String name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getType() { return type; }

	/**
	 * id and name are ignored, so grades with equal types are equal even with different names;
	 * hashCode agrees.
	 */
	@Override
	public boolean equals(Object o) { return o instanceof Grade && Objects.equals(type, ((Grade) o).type); }

	@Override
	public int hashCode() { return Objects.hashCode(type); }
}
