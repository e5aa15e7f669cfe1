/*
 * Pairs an editor name with its UID for Java serialization and for a compact binary form. writeTo
 * writes the name as modified UTF-8 and then the UID, and readFrom reads them back in that order.
 * Equality and hashing use both fields.
 */
package com.lanvebex.licensing.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

/**
 * An editor in the license usage report. Binary record (tag 'E'): name (UTF), id (UID).
 */
public class EditorAdminView implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String editorName;
	private final UID editorId;

	public EditorAdminView(String editorName, UID editorId)
	{
		this.editorName = editorName;
		this.editorId = editorId;
	}

	public static EditorAdminView readFrom(DataInput in) throws IOException
	{
		String name = in.readUTF();
		return new EditorAdminView(name, UID.readFrom(in));
	}

	public void writeTo(DataOutput out) throws IOException
	{
		// writeUTF throws UTFDataFormatException when the encoded name is longer than 65535 bytes.
		// A null name or editorId throws NullPointerException here.
		out.writeUTF(editorName);
		editorId.writeTo(out);
	}

	public String getEditorName()
	{
		return editorName;
	}

	public UID getEditorId()
	{
		return editorId;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof EditorAdminView && Objects.equals(((EditorAdminView) o).editorId, editorId)
				&& Objects.equals(((EditorAdminView) o).editorName, editorName);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(editorId, editorName);
	}
}
