// Plain stand-in for the Facebook Android SDK 3.x model.GraphUser; only the members the app calls.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser
{
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public GraphUser(String id, String email, String firstName, String lastName)
	{
		properties.put("id", id);
		properties.put("email", email);
		properties.put("first_name", firstName);
		properties.put("last_name", lastName);
	}

	public String getId()
	{
		return (String) properties.get("id");
	}

	public String getFirstName()
	{
		return (String) properties.get("first_name");
	}

	public String getLastName()
	{
		return (String) properties.get("last_name");
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}
}
