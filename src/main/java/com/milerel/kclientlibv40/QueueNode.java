package com.milerel.kclientlibv40;

/** One link of a NodeQueue: its item and its neighbours. */
public class QueueNode
{
	Item value;
	QueueNode previous;
	QueueNode next;
}
