/*
 * Drives the messages adapter inside a RecyclerView on a real activity and reads each row back as
 * its visible texts. A message row has one text when its sent time is hidden and two when the time
 * is shown. A header card, when set, comes first. The tests cover card types, link taps, card
 * clicks, time grouping, view types and the header offset.
 */
package com.garberen.android.messages

import android.content.Intent.ACTION_SENDTO
import android.content.Intent.ACTION_VIEW
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garberen.android.Application
import com.garberen.android.data.Message
import com.garberen.android.data.messagable.*
import com.garberen.android.data.model.Building
import com.garberen.android.ui.messages.adapters.MessagesAdapter
import com.garberen.android.ui.survey.SurveyActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MessagesAdapterTest {
    private val ad = MessagesAdapter()
    private val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val rv = RecyclerView(a).apply { layoutManager = LinearLayoutManager(a); adapter = ad; itemAnimator = null }
    /**
     * Messages are timed in minutes after this base, which lies 150 minutes in the past, so minute
     * 50 is 100 minutes old.
     */
    private val t = System.currentTimeMillis() - 9_000_000

    /**
     * Maintenance cards show the current building's name, so one is set before each test.
     */
    @Before
    fun building() { Application.getInstance().currentBuilding = Building("b1", "Lakeview Tower") }

    private fun m(text: String, mine: Boolean, min: Int) = Message(text, Date(t + min * 60_000L), mine)
    /**
     * Walks the tree depth-first and keeps text only from visible TextViews. A view that is not
     * visible hides its whole subtree, which is how a hidden time drops out of a row.
     */
    private fun words(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> listOf()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { words(v.getChildAt(it)) }
        else -> listOf()
    }
    private fun rows(): List<List<String>> {
        // Rows become children only after a layout. The fixed 1000 by 9000 size lets every row
        // bind.
        rv.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(9000, EXACTLY)); rv.layout(0, 0, 1000, 9000)
        return (0 until rv.childCount).map { words(rv.getChildAt(it)) }
    }
    /**
     * Replaces the messages and the optional card, then returns the laid-out rows.
     */
    private fun show(card: Messagable?, vararg ms: Message) = ad.setMessages(ms.toList(), card).let { rows() }

    @Test
    fun conversationShowsEachCardAndMessages() {
        // Each card type is paired with the texts its header row must show, in order.
        val cards = mapOf(
            CommunityPost("Post", "Body") to listOf("Post", "Body"),
            Document("Doc", "https://d") to listOf("Doc"),
            EventMessagable("Ev", "Desc", "May 1") to listOf("Ev", "May 1", "Desc"),
            MaintenanceRequestMessagable(null, "open", "Leak", "Plumbing", false, null)
                to listOf("Maintenance request · Open", "Leak", "Plumbing", "Lakeview Tower"),
            DealMessagable("Deal", "Off") to listOf("Deal", "Off"),
            BuildingTileMessagable("Tile", "Info") to listOf("Tile", "Info"),
            SurveyMessagable("s9", "Poll", "June 1") to listOf("Poll", "June 1"))
        for ((card, texts) in cards) {
            val r = show(card, m("hi", true, 0), m("yo", false, 5), m("ok", true, 40))
            assertEquals(texts, r[0])
            // my 0-minute message hides its time: my next one follows within the hour
            assertEquals(listOf(1, 2, 2), r.drop(1).map { it.size })
            assertEquals(listOf("hi", "yo", "ok"), r.drop(1).map { it[0] })
        }
        // Minute 50 is within the hour of my "ok" at 40, so adding it hides ok's time. The new row
        // shows its 100 minutes as "1 hr. ago".
        ad.addMessage(m("new", true, 50))
        assertEquals(listOf(listOf("ok"), listOf("new", "1 hr. ago")), rows().takeLast(2))
        // the first message of an empty conversation is inserted and shown
        show(null)
        ad.addMessage(m("first", false, 50))
        assertEquals(listOf(listOf("first", "1 hr. ago")), rows())
    }

    @Test
    fun linksOpenFromMineAndTheirs() {
        show(null, m("<a href='https://x.org'>x</a>", true, 0), m("<a href='mailto:a@b.c'>a</a>", false, 1),
            m("<a href='tel:1'>t</a>", false, 2))
        val started = (0..2).map {
            // The first child of each row is the message text. A down and an up at its corner act
            // as a tap on its link.
            val tv = (rv.getChildAt(it) as ViewGroup).getChildAt(0)
            for (e in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, e, 0f, 0f, 0))
            shadowOf(a).nextStartedActivity.let { it.action to it.dataString }
        }
        // Only the mailto link is sent with ACTION_SENDTO. Web and tel links use ACTION_VIEW, for
        // mine and theirs alike.
        assertEquals(listOf(ACTION_VIEW to "https://x.org", ACTION_SENDTO to "mailto:a@b.c", ACTION_VIEW to "tel:1"), started)
    }

    @Test
    fun maintenanceAndSurveyCards() {
        // Lowercase statuses are shown capitalised, while "Open" given already capitalised is
        // shown as "-".
        for ((s, shown) in listOf("new" to "New", "closed" to "Closed", "Open" to "-"))
            assertEquals("Maintenance request · $shown", show(MaintenanceRequestMessagable(null, s, "Leak", "", false, null))[0][0])
        // With a null category and availability on, the rows are the title, the description and an
        // "Available:" line.
        assertEquals(listOf("Maintenance request · New", "Fan", "Available: 9-5"),
            show(MaintenanceRequestMessagable(null, "new", "Fan", null, true, "9-5"))[0])
        show(SurveyMessagable("s9", "Poll", "June 1"))
        // Clicking a survey card starts SurveyActivity with the card's survey id as an extra.
        rv.getChildAt(0).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(SurveyActivity::class.java.name to "s9", i.component!!.className to i.getStringExtra("extra_survey_id"))
    }

    // header offset, view types, and sent-at grouping: an hour apart shows, the other side doesn't break a group
    @Test
    fun adapterRules() {
        val ms = arrayOf(m("a", true, 0), m("b", false, 5), m("c", true, 60), m("d", true, 61), m("e", false, 64))
        // Trace: a shows its time because my next message, c, is 60 minutes later. b hides its
        // time because their next, e at 64, is within the hour even with c and d between. c hides
        // its time before d at 61. d and e, the last of each side, show theirs.
        assertEquals(listOf(2, 1, 1, 2, 2), show(null, *ms).map { it.size })
        assertEquals(listOf(0, 1, 0, 0, 1), (0..4).map(ad::getItemViewType))
        show(Document("D", "u"), *ms)
        // A card adds a type 3 row at position 0 and shifts the messages down by one, so 5
        // messages make 6 items.
        assertEquals(6 to listOf(3, 0, 1), ad.itemCount to (0..2).map(ad::getItemViewType))
    }
}
