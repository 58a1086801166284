/*
 * Holds the session, appointment and nested items that the dashboard attaches to an item, as plain
 * fields with getters and setters.
 */
package com.telrerix.eventsential.greendao.base;

import com.telrerix.eventsential.greendao.Appointment;
import com.telrerix.eventsential.greendao.DashboardItem;
import com.telrerix.eventsential.greendao.Session;

import java.util.List;

/** What the dashboard attaches to an item while showing it; none of it is stored. */
public abstract class DashboardItemBase {

    /**
     * All three start null and stay null until the dashboard sets them.
     */
    private Session session;
    private Appointment appointment;
    private List<DashboardItem> innerItems;

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    /**
     * Returns the held list itself, so changes made through it show in the item.
     */
    public List<DashboardItem> getInnerItems() {
        return innerItems;
    }

    public void setInnerItems(List<DashboardItem> innerItems) {
        this.innerItems = innerItems;
    }
}
