/*
 * Feeds lenient x.json input (unquoted keys, single-quoted strings, numbers given as strings) to
 * each model's createFrom. It checks the fields that are read, the null returned for incomplete
 * input, and the task JSON that Person builds.
 */
package com.garmerex.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import x.json.JSONArray;
import x.json.JSONObject;

/**
 * The server's shelter, POI location and ERV JSON as the model classes read it, and a family
 * member's tasks as the plan's template receives them.
 */
public class MapPointTest {
	@Test
	public void shelterReadsPositionAndAddress() throws Exception {
		Shelter shelter = new Shelter().createFrom(new JSONObject("{name:'Hall', agencyName:'County',"
				+ "position:{lat:'34.5', lng:'-118.25'},"
				+ "address:{number:'12', road:'High St', city:'Town', county:'Hill', state:'CA', zip:'90001'}}"));
		assertEquals(34.5, shelter.lat, 0);
		assertEquals(-118.25, shelter.lng, 0);
		assertEquals("Hall", shelter.title);
		assertEquals("CA", shelter.state);
		// The address parts are joined with newlines in number, road, city, county order; state
		// and zip are not part of it.
		assertEquals("12\nHigh St\nTown\nHill", shelter.fullAddress);
		// Without position and address, createFrom returns null instead of a half-filled Shelter.
		assertNull(new Shelter().createFrom(new JSONObject("{name:'No place'}")));
	}

	@Test
	public void poiLocationNeedsAllNestedObjects() throws Exception {
		POILocation[] places = new POILocation().createFrom(new JSONArray("[{id:7, name:'Depot', position:{"
				+ "address:{city:'Town'}, coordinates:{latitude:'1.5', longitude:'2.5'}}},"
				+ "{id:8, position:{address:{}}}]"));
		assertEquals(7, places[0].id);
		assertEquals(2.5, places[0].lng, 0);
		// The address names no state, so the location reads as All.
		assertEquals("All", places[0].state);
		// An entry without coordinates becomes a null slot, while the entry before it is still
		// read.
		assertNull(places[1]);
	}

	@Test
	public void ervFailsWholeOnBadCoordinate() throws Exception {
		ERV[] ervs = new ERV().createFrom(new JSONArray("[{id:3, number:'ERV 3', position:{latitude:'5', longitude:'6'}}]"));
		assertEquals("ERV 3", ervs[0].title);
		assertEquals(6.0, ervs[0].lng, 0);
		// One latitude that is not a number makes the whole result null, not just its element.
		assertNull(new ERV().createFrom(new JSONArray("[{id:4, position:{latitude:'north'}}]")));
	}

	@Test
	public void personTasksAsJson() throws Exception {
		Person person = new Person();
		person.userName = "Ann";
		person.id = 2;
		person.tasks.put(1, new Person.Task("Water"));
		person.tasks.put(2, new Person.Task("Radio"));
		// Only task 1 is done, so only its key should appear under checkedItems.
		person.tasks.get(1).completed = true;
		JSONObject json = new JSONObject(person.getTasksAsJSON());
		assertEquals("Ann", json.getString("name"));
		// Index 1 of the tasks array holds Radio, the task stored under key 2.
		assertEquals("Radio", json.getJSONArray("tasks").getJSONObject(1).getString("name"));
		// Checked task keys come out as strings, so key 1 gives ["1"].
		assertEquals("[\"1\"]", json.getJSONObject("checkedItems").getJSONArray("items").toString());
	}
}
