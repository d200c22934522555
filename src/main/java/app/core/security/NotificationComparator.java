/*
 * Orders NotificationItem objects for sorting by ascending payload priority, with equal priorities
 * ordered by timestamp, older first. An item whose payload has no priority sorts before any item
 * that has one, and two such items compare equal.
 */
package app.core.security;

import app.notification.model.NotificationItem;
import app.notification.model.NotificationPayload;

import java.util.Comparator;

public class NotificationComparator implements Comparator {

	public NotificationComparator(NotificationManager2 manager) {

	}

	@Override
	public int compare(Object objA, Object objB) {
		NotificationItem a = (NotificationItem)objA;
		NotificationItem b = (NotificationItem)objB;

		NotificationPayload payloadA = a.payload;
		NotificationPayload payloadB = b.payload;

		Integer priorityA =payloadA.priority;
		Integer priorityB =payloadB.priority;

		if(priorityA != null){

			if(priorityB != null){

				// For example, priorities 1 and 3 give a negative result, so the priority 1 item
				// comes first.
				if(priorityA.intValue() != priorityB.intValue())
					return priorityA.compareTo(priorityB);
				else {
					Long l1 = Long.valueOf(a.timestamp), l2 = Long.valueOf(b.timestamp);
					return l1.compareTo(l2);
				}
			} else
				return 1; // P2 <P1

		} else
			return (priorityB != null) ? -1 : 0; // P1 <P2
	}

}
