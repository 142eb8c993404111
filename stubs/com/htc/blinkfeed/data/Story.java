// Plain stand-in for the HTC BlinkFeed SDK Story; the setters the plug-in calls and the getters the host reads.
package com.htc.blinkfeed.data;

import android.content.Intent;

/**
 * Holds one feed story as plain fields. Getters return what the setters stored, which is null,
 * zero or false until set. The cover and publisher are objects made once with the story and
 * changed through their own setters.
 */
public class Story
{
	public enum Type
	{
		PHOTO,
		VIDEO
	}

	private final Cover cover = new Cover();
	private final Publisher publisher = new Publisher();
	private Type type;
	private Intent action;
	private String id;
	private long created;
	private String title;
	private boolean highlight;

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public Cover getCover()
	{
		return cover;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public Intent getAction()
	{
		return action;
	}

	public void setAction(Intent action)
	{
		this.action = action;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public long getCreated()
	{
		return created;
	}

	public void setCreated(long created)
	{
		this.created = created;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public boolean isHighlight()
	{
		return highlight;
	}

	public void setHighlight(boolean highlight)
	{
		this.highlight = highlight;
	}

	public static class Cover
	{
		private String lowQualityImage;
		private String normalQualityImage;
		private String highQualityImage;

		public String getLowQualityImage()
		{
			return lowQualityImage;
		}

		public void setLowQualityImage(String uri)
		{
			lowQualityImage = uri;
		}

		public String getNormalQualityImage()
		{
			return normalQualityImage;
		}

		public void setNormalQualityImage(String uri)
		{
			normalQualityImage = uri;
		}

		public String getHighQualityImage()
		{
			return highQualityImage;
		}

		public void setHighQualityImage(String uri)
		{
			highQualityImage = uri;
		}
	}

	public static class Publisher
	{
		private String id;
		private String name;
		private String profilePic;

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getProfilePic()
		{
			return profilePic;
		}

		public void setProfilePic(String profilePic)
		{
			this.profilePic = profilePic;
		}
	}
}
