/*
 * Stand-in for the outside library net.callumtaylor.asynchttp (JsonEntity), which no registry serves:
 * a request body holding a gson element as JSON text.
 */
package net.callumtaylor.asynchttp.obj.entity;

import com.google.gson.JsonElement;

import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;

public class JsonEntity extends StringEntity {
	public JsonEntity(JsonElement element) throws UnsupportedEncodingException {
		super(element.toString(), "UTF-8");
		setContentType("application/json; charset=UTF-8");
	}
}
