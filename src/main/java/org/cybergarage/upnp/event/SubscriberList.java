package org.cybergarage.upnp.event;

import j$.$r8$wrapper$java$util$Spliterator$_WRP;
import j$.$r8$wrapper$java$util$function$Consumer$_V_WRP;
import j$.$r8$wrapper$java$util$function$Predicate$_V_WRP;
import j$.$r8$wrapper$java$util$function$UnaryOperator$_V_WRP;
import j$.$r8$wrapper$java$util$stream$Stream$_WRP;
import j$.lang.Iterable$_CC;
import j$.util.Collection;
import j$.util.Collection$_CC;
import j$.util.List;
import j$.util.List$_CC;
import j$.util.Spliterator;
import j$.util.function.Consumer;
import j$.util.function.Predicate;
import j$.util.function.UnaryOperator;
import j$.util.stream.Stream;

import java.util.Comparator;
import java.util.Vector;

/**
 * Raw Vector subclass whose elements are expected to be Subscriber objects. Each Vector method is
 * synchronized on this list.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SubscriberList extends Vector implements List, Collection
{
	public SubscriberList()
	{
	}
	
	// Unlike the other typed getters, an out-of-range index does not throw. The exception is
	// swallowed and null comes back, so callers must check for null.
	public Subscriber getSubscriber(int n)
	{
		Object subscriber = null;
		try {
			subscriber = get(n);
		}
		catch (Exception e) {};
		// The cast is outside the try, so an element that is not a Subscriber still throws
		// ClassCastException.
		return (Subscriber)subscriber;
	}

	@Override
	public void forEach(Consumer consumer)
	{
		Iterable$_CC.$default$forEach(this, consumer);
	}

	@Override
	public void forEach(java.util.function.Consumer consumer)
	{
		forEach($r8$wrapper$java$util$function$Consumer$_V_WRP.convert(consumer));
	}

	@Override
	public Stream parallelStream_2()
	{
		return Collection$_CC.$default$parallelStream(this);
	}

	@Override
	public java.util.stream.Stream parallelStream()
	{
		return $r8$wrapper$java$util$stream$Stream$_WRP.convert(parallelStream_2());
	}

	@Override
	public boolean removeIf(Predicate predicate)
	{
		return Collection$_CC.$default$removeIf(this, predicate);
	}

	@Override
	public boolean removeIf(java.util.function.Predicate predicate)
	{
		// Converts the java.util Predicate to the j$ type and reuses the overload above.
		return removeIf($r8$wrapper$java$util$function$Predicate$_V_WRP.convert(predicate));
	}

	@Override
	public void replaceAll(UnaryOperator operator)
	{
		List$_CC.$default$replaceAll(this, operator);
	}

	@Override
	public void replaceAll(java.util.function.UnaryOperator operator)
	{
		replaceAll($r8$wrapper$java$util$function$UnaryOperator$_V_WRP.convert(operator));
	}

	@Override
	public void sort(Comparator comparator)
	{
		List$_CC.$default$sort(this, comparator);
	}

	@Override
	public Spliterator spliterator_2()
	{
		return List$_CC.$default$spliterator(this);
	}

	@Override
	public java.util.Spliterator spliterator()
	{
		return $r8$wrapper$java$util$Spliterator$_WRP.convert(spliterator_2());
	}

	@Override
	public Stream stream_2()
	{
		return Collection$_CC.$default$stream(this);
	}

	@Override
	public java.util.stream.Stream stream()
	{
		return $r8$wrapper$java$util$stream$Stream$_WRP.convert(stream_2());
	}
}
