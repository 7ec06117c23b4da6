/*
 * Checks the list classes of the UPnP event and XML layers. ListenerList refuses an equal
 * duplicate, and AttributeList and SubscriberList answer lookups by exact name or by index.
 * PropertyList is checked with the Java collection methods forEach, stream and removeIf. Each test
 * builds its own lists, so no state is shared between tests.
 */
package org.cybergarage

import org.cybergarage.upnp.event.Property
import org.cybergarage.upnp.event.PropertyList
import org.cybergarage.upnp.event.Subscriber
import org.cybergarage.upnp.event.SubscriberList
import org.cybergarage.util.ListenerList
import org.cybergarage.xml.Attribute
import org.cybergarage.xml.AttributeList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.function.Consumer
import java.util.function.Predicate

class CyberGarageListsTest {

    @Test
    fun listenerListRefusesListenerEqualToOneItHolds() {
        val listeners = ListenerList()
        // listOf compares by value, so the second one-element list counts as equal: add returns
        // false and the size stays 1.
        assertTrue(listeners.add(listOf("listener")))
        assertFalse(listeners.add(listOf("listener")))
        assertEquals(1, listeners.size)
        assertTrue(listeners.add(listOf("other")))
        assertEquals(2, listeners.size)
    }

    @Test
    fun attributeListFindsFirstAttributeOfExactName() {
        val first = Attribute("name")
        val upper = Attribute("Name")
        val attributes = AttributeList()
        attributes.add(first)
        attributes.add(Attribute("name"))
        attributes.add(upper)
        // Of the two attributes named "name", the first one added is returned. The match is
        // case-sensitive, so "Name" finds only upper, and a null name finds nothing.
        assertSame(first, attributes.getAttribute("name"))
        assertSame(upper, attributes.getAttribute("Name"))
        assertNull(attributes.getAttribute("missing"))
        assertNull(attributes.getAttribute(null))
    }

    @Test
    fun subscriberListAnswersNullOutOfRange() {
        val subscriber = Subscriber()
        val subscribers = SubscriberList()
        subscribers.add(subscriber)
        assertSame(subscriber, subscribers.getSubscriber(0))
        // Index 1 is one past the end and -1 is before the start. Both give null instead of
        // throwing.
        assertNull(subscribers.getSubscriber(1))
        assertNull(subscribers.getSubscriber(-1))
    }

    @Test
    fun forEachRemoveIfAndStreamSeeTheElements() {
        val a = Property()
        val b = Property()
        val properties = PropertyList()
        properties.add(a)
        properties.add(b)
        val seen = mutableListOf<Any?>()
        properties.forEach(Consumer<Any?> { seen.add(it) })
        assertEquals(listOf(a, b), seen)
        assertEquals(listOf(a, b), properties.stream().toArray().asList())
        // The first call removes a and returns true. The second finds nothing left to remove and
        // returns false.
        assertTrue(properties.removeIf(Predicate<Any?> { it === a }))
        assertFalse(properties.removeIf(Predicate<Any?> { it === a }))
        assertEquals(listOf(b), properties.toList())
    }
}
