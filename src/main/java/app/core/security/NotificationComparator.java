package app.core.security;

import app.notification.model.NotificationItem;
import app.notification.model.NotificationPayload;

import java.util.Comparator;

public class NotificationComparator implements Comparator {

	public NotificationComparator(NotificationManager2 inst2) {

	}

	@Override
	public int compare(Object objA, Object objB) {
		NotificationItem a = (NotificationItem)objA;
		NotificationItem b = (NotificationItem)objB;

		NotificationPayload pl1 = a.payload;
		NotificationPayload pl2 = b.payload;

		Integer ipl1 =pl1.priority;
		Integer ipl2 =pl2.priority;

		if(ipl1 != null){

			if(ipl2 != null){

				int ipl1int = ipl1.intValue(); int ipl2int = ipl2.intValue();

				if(ipl1int != ipl2int)
					return ipl1.compareTo(ipl2);
				else {
					Long l1 = Long.valueOf(a.timestamp), l2 = Long.valueOf(b.timestamp);
					return l1.compareTo(l2);
				}
			} else
				return 1; // P2 <P1

		} else
			return (ipl2 != null) ? -1 : 0; // P1 <P2
	}

}
