package classes;

/**
 * One picture or video of the device in the picker grid. The item also holds its selection.
 */
public class ItemGalleryView
{
	public enum TYPE
	{
		PICTURE, VIDEO
	}

	private TYPE type;
	private String urlData;
	private boolean selected = false;

	public ItemGalleryView(TYPE type, String urlData)
	{
		this.type = type;
		this.urlData = urlData;
	}

	public TYPE getType()
	{
		return type;
	}

	public String getUrlData()
	{
		return urlData;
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
