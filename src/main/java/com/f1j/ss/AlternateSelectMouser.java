package com.f1j.ss;

/**
 * Mouser implementation for alternate selection. Pressing the button while the pointer is over a cell sets the alternate selection to this cell.
 * 
 */
class AlternateSelectMouser extends Mouser {

	/**
	 * Construct an alternate selection mouser.
	 * @param controller The controller.
	 */
	AlternateSelectMouser(final Controller controller) {
		super(controller, (short) 0, true);
		// No state.
	}

	@Override
	public boolean wantsFocusOnDown() {
		// Pressing over a cell changes the alternate selection without taking keyboard focus.
		return false;
	}

	@Override
	public boolean down() {
		// Returns true when a cell was hit, false otherwise.
		final TCell hitCell = getHitCell();
		if (hitCell != null) {
			((View) getView()).setAlternateSelection(hitCell);
			return true;
		}

		return false;
	}

	@Override
	public boolean hit() {
		// Hit only when over a cell.
		return getHitCell() != null;
	}

	// Get hit cell.
	private TCell getHitCell() {
		final View view = (View) getView();

		final int hitX = getX();
		final int hitY = getY();
		final int pane = view.getPane(hitX, hitY);

		// A negative pane means the point lies outside every pane.
		if (pane >= 0) {
			// Starts at -1,-1. A negative row or column after the lookup means the point is not
			// over a cell.
			final TCell hitCell = new TCell(-1, -1);
			view.getPainter(pane, 127).getCellFromPos(hitX, hitY, hitCell, false, false);
			final int row = hitCell.getRow();
			final int col = hitCell.getCol();

			// The position may not be over a cell.
			if (col >= 0 && row >= 0) {
				return hitCell;
			}
		}

		return null;
	}
}
