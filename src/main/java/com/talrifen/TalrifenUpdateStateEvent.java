package com.talrifen;

import java.util.EventObject;

/**
 * An update progress event handed to TalrifenUpdateStateListener: which stage it reports, the
 * resource concerned (null where the stage has none) and a status, a percentage in the callers.
 */
public class TalrifenUpdateStateEvent extends EventObject
{
	public enum StateType
	{
		SYNCHRONIZE, DOWNLOAD, DECOMPRESS, PROCESS
	}

	private StateType					type;
	private TalrifenUpdateResource		resource;
	private int							status;

	public TalrifenUpdateStateEvent(Object source, StateType type, TalrifenUpdateResource resource, int status)
	{
		super(source);
		this.type = type;
		this.resource = resource;
		this.status = status;
	}

	public StateType getType()
	{
		return type;
	}

	public TalrifenUpdateResource getResource()
	{
		return resource;
	}

	public int getStatus()
	{
		return status;
	}
}
