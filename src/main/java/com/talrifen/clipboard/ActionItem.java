package com.talrifen.clipboard;

/**
 * One button of a QuickAction bar: the id reported on click and the title shown.
 */
public class ActionItem
{
	private final int actionId;
	private final String title;

	public ActionItem(int actionId, String title)
	{
		this.actionId = actionId;
		this.title = title;
	}

	public int getActionId()
	{
		return actionId;
	}

	public String getTitle()
	{
		return title;
	}
}
