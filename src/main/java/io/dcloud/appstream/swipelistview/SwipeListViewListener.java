/*
 * Callback contract for a swipeable list. Implementers receive row open, close and move events,
 * front or back view clicks, choice mode changes, dismissals, list changes, and reaching the first
 * or last item.
 */
package io.dcloud.appstream.swipelistview;

public interface SwipeListViewListener {
	public void onOpened(int position, boolean toRight);

	public void onClosed(int position, boolean fromRight);

	public void onMove(int position, float x);

	public void onStartOpen(int position, int action, boolean right);

	public void onStartClose(int position, boolean right);

	public int onChangeSwipeMode(int position);

	public void onChoiceChanged(int position, boolean selected);

	public void onChoiceStarted();

	public void onChoiceEnded();

	public void onDismiss(int[] reverseSortedPositions);

	public void onListChanged();

	public void onClickFrontView(int position);

	public void onClickBackView(int position);
	
	public void onFirstListItem();
	
	public void onLastListItem();
}
