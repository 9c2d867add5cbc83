package com.galtanor.managereport.metric;

import java.io.Serializable;

/**
 * Currency header cell of a template: id is the currency code the cells below/right of it are bound to.
 * text is the caption written by the designer (falls back to name).
 */
public class Currency implements ICellObject, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String text;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String toString() {
		// The caption prefers the designer's non-empty text, then the name, then the id; a null id
		// shows as "null".
		return text != null && text.length() > 0 ? text : (name != null ? name : String.valueOf(id));
	}
}
