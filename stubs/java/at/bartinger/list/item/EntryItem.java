/*
 * Stand-in for the sectioned-list helper classes (at.bartinger.list.item): an entry row with a
 * title, an optional subtitle and the contact details the app stores on it.
 */
package at.bartinger.list.item;

public class EntryItem implements Item {

    public final String title;
    public final String subtitle;
    public String id;
    public String firstName;
    public String lastName;
    public String company;
    public String fullName;
    private boolean selected;

    public EntryItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setDetails(String id, String firstName, String lastName, String company, String fullName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
        this.fullName = fullName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
