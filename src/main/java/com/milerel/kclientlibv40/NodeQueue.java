package com.milerel.kclientlibv40;

//	Linked list of items; pop and peek start from the most recently appended one
public class NodeQueue 
{	
	int size;
	QueueNode head;
	QueueNode tail;
	
	public NodeQueue()
	{
		size = 0;
		head = null;
		tail = null;
	}

	boolean isEmpty() 
	{
		if (size == 0)
		{
			return true;
		}
		return false;
	}

	boolean peek(ItemRef r_value) 
	{
		return peekAt(r_value, 0);
	}

	/**
	 * Removes the last appended node, so items come out in reverse order of append. Returns false
	 * and leaves r_value untouched when empty.
	 */
	boolean pop(ItemRef r_value) 
	{
		if (size == 0)
		{
			return false;
		}
		
		//	Get the value currently at tail
		QueueNode deletedNode = tail;
		r_value.value = deletedNode.value;
		
		//	If this was the only node, then head/tail are both now null and we're done
		if (size == 1)
		{
			head = null;
			tail = null;
		}
		else
		{
			// Update tail
			QueueNode newTail = deletedNode.previous;
			newTail.next = null;
			tail = newTail;
		}
		
		--size;
		return true;
	}

	boolean append(Item s_value) 
	{
		//	Create a new node holding the specified value
		QueueNode newNode = new QueueNode();

		newNode.value = s_value;
		newNode.previous = null;
		
		//	Is the list empty?
		if (head == null)
		{
			//	Only node is both head and tail
			head = newNode;
			tail = newNode;
		}
		else
		{
			newNode.previous = tail;
			
			//	The former tail now points to the new node
			tail.next = newNode;
			
			tail = newNode;
		}
		
		++size;
		return true;
	}

	/**
	 * entry counts back from the last appended item: after appending A, B, C, entry 0 gives C, 2
	 * gives A, and 3 returns false.
	 */
	boolean peekAt(ItemRef r_value, int entry) 
	{
		if (size == 0)
		{
			return false;
		}
		
		if (size - 1 < entry)
		{
			return false;
		}
		
		QueueNode currentNode = tail;
		int index = entry;

		while (index > 0)
		{
			currentNode = currentNode.previous;
			--index;
		}
		
		r_value.value = currentNode.value;
		return true;
	}
}
