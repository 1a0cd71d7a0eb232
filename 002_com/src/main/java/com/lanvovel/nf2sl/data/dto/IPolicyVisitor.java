/*
 * Dispatches on policy kind, cron or content, with argument P and result R.
 */
package com.lanvovel.nf2sl.data.dto;

public interface IPolicyVisitor<R, P> {

    R visitCronPolicy(CronPolicyDto policy, P data);

    R visitContentPolicy(ContentPolicyDto policy, P data);
}
