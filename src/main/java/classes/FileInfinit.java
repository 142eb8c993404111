/*
 * Plain Serializable holder for one file entry of a list: name, path, sender, size text and two
 * selection flags, read and written through simple accessors. The sender starts as an empty string
 * and both flags start false, while name, path, size and type start null. Only getType does work,
 * computing a kind when none was set.
 */
package classes;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

/**
 * A file shown in the file lists. Without an explicit type, the type follows the path (an existing
 * directory) or else the extension of the name.
 */
public class FileInfinit implements Serializable
{
	/**
	 * A fixed id, so older serialized copies stay readable as long as the field changes are
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	public enum TYPE
	{
		PICTURE, VIDEO, AUDIO, ARCHIVE, ILLUSTRATOR, PSD, SKETCH, PPT, DIRECTORY, DOCUMENT
	}

	private String name;
	private String pathData;
	private String sender = "";
	private String size;
	private TYPE type;
	private boolean selectable = false;
	private boolean selected = false;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPathData()
	{
		return pathData;
	}

	public void setPathData(String pathData)
	{
		this.pathData = pathData;
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String sender)
	{
		this.sender = sender;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	/**
	 * Nothing is cached: each call without an explicit type checks the file system again, so the
	 * same object can answer DIRECTORY once a directory exists at its path.
	 */
	public TYPE getType()
	{
		if (type != null)
			return type;
		if (pathData != null && new File(pathData).isDirectory())
			return TYPE.DIRECTORY;

		// The name is preferred; the last path segment stands in when only a path is known.
		String fileName = name != null ? name : (pathData != null ? new File(pathData).getName() : "");
		int dot = fileName.lastIndexOf('.');
		// Takes the text after the last dot, lower-cased with the root locale so neither case nor
		// device language matters: "photo.JPG" gives "jpg" and PICTURE, "backup.tar.gz" gives "gz"
		// and ARCHIVE, and "README" has no dot, gives "" and falls to DOCUMENT.
		String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
		switch (extension)
		{
			case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic":
				return TYPE.PICTURE;
			case "mp4": case "mov": case "avi": case "mkv": case "3gp": case "webm": case "m4v": case "wmv": case "mpg": case "mpeg":
				return TYPE.VIDEO;
			case "mp3": case "wav": case "aac": case "m4a": case "ogg": case "flac": case "wma": case "amr":
				return TYPE.AUDIO;
			case "zip": case "rar": case "7z": case "tar": case "gz": case "tgz": case "bz2": case "xz":
				return TYPE.ARCHIVE;
			case "ai":
				return TYPE.ILLUSTRATOR;
			case "psd":
				return TYPE.PSD;
			case "sketch":
				return TYPE.SKETCH;
			case "ppt": case "pptx": case "pps": case "ppsx": case "key":
				return TYPE.PPT;
			// Any extension not listed, and a name with none, ends here.
			default:
				return TYPE.DOCUMENT;
		}
	}

	public void setType(TYPE type)
	{
		this.type = type;
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
