package com.f1j.ss.report;

import com.f1j.util.InvalidNameException;

/**
 * The grouping that a grouping model applies, as a GroupingModelInfo: a copy, which changes
 * nothing in the model.
 */
class GroupingModelInfoImpl extends com.f1j.data.query.GroupingModelInfoImpl {

	GroupingModelInfoImpl(GroupingModel model) {
		for (LevelNode node = model.getRangeNode().getFirstChildNode(); node instanceof GroupNode;
				node = node.getFirstChildNode()) {
			try {
				add(((GroupNode) node).getGroupInfo());
			} catch (InvalidNameException e) {
				// the levels of a model have distinct names
				assert false : e.getMessage();
			}
		}
		applyDetailSortingModelInfo(model.getRangeNode().getRowNode().getSortingModelInfoModifier()
				.getSortingModelInfo());
	}
}
