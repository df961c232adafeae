package de.talrerex.fonme;

/**
 * Listener for item clicks in the post actions dialog.
 */
public interface PostActionsDialogListener {

	/**
	 * Called when a dialog item is clicked.
	 *
	 * @param which the index of the clicked item
	 */
	public void onItemClicked(int which);
}
