/*
 * Person record with contact fields and an ordered map of numbered tasks, which it serializes to a
 * JSON string listing every task and, separately, the ids of the completed ones.
 */
package com.garmerex.obj;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import x.json.JSONArray;
import x.json.JSONObject;

public class Person implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public static class Task implements Serializable{
		private static final long serialVersionUID = 1L;
		
		public String task;
		public boolean completed = false;

		public Task(String task) {
			this.task = task;
		}
	}

	public String userName, phoneNumber, email, address;
	public int id=0;
	/**
	 * LinkedHashMap keeps insertion order, so the JSON lists tasks in the order they were added.
	 */
	public LinkedHashMap<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
	// Maps task Id -> Task
	
	public Person() {
		userName = "";
	}
	
	@Override
	public String toString() {
		return "Person [userName=" + userName + ", phoneNumber=" + phoneNumber
				+ ", email=" + email + ", address=" + address + ", id=" + id
				+ ", tasks=" + tasks + "]";
	}

	/**
	 * Output shape is name, personId, tasks as name/taskId objects, and checkedItems.items; with
	 * task 3 completed and task 5 not, items is ["3"].
	 */
	public String getTasksAsJSON()
	{
		String jsonOut;  
		try
		{	
			JSONObject userObj = new JSONObject();
			userObj.put("name",userName);
			userObj.put("personId",id);
			
			JSONArray allTasks = new JSONArray();
			Iterator<Integer> it = tasks.keySet().iterator();
			while(it.hasNext()){
				Integer taskKey = it.next();
				JSONObject taskObj = new JSONObject();
				taskObj.put("name", tasks.get(taskKey).task);
				taskObj.put("taskId", taskKey);
				allTasks.put(taskObj);
			}
			userObj.put("tasks", allTasks);

			JSONArray checkedItems = new JSONArray();
			it = tasks.keySet().iterator();
			while(it.hasNext()){
				Integer taskKey = it.next();
				if(tasks.get(taskKey).completed){
					// Completed ids are written as strings, while taskId above is numeric.
					checkedItems.put(taskKey.toString());
				}
			}
			JSONObject itemObj = new JSONObject();
			itemObj.put("items", checkedItems);
			userObj.put("checkedItems", itemObj);
			
			jsonOut = userObj.toString();
		}catch(Exception e){
			e.printStackTrace();
			jsonOut = "{}";
		}
		return jsonOut;
	}
}
