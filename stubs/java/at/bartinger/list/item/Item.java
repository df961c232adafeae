/*
 * Stand-in for the sectioned-list helper classes (at.bartinger.list.item), which no registry
 * serves: a row of a list that is either a section header or an entry.
 */
package at.bartinger.list.item;

public interface Item {
    boolean isSection();
}
