/*
 * Callback that receives a response of type E for the task identified by taskId.
 */
package com.lanvovel.nf2sl.service;

public interface IUpdaterTaskListener<E> {

	public void onResponse(long taskId, E response);

}
