/*
 * Stand-in for the sectioned-list helper classes (at.bartinger.list.item): a section header row.
 */
package at.bartinger.list.item;

public class SectionItem implements Item {

    public final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
