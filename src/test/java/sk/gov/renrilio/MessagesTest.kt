/*
 * Checks a farmer's messaging against the stub server: the Contact Officers dialog, the Messages
 * dialog of senders, and the chat screen. Messages are seeded straight into server.messages with
 * message(), and then drawer rows are tapped. Each dialog is awaited until its list has an
 * adapter, and each chat until it holds messages. Chat rows are read back as "me:" or "them:"
 * strings through bubbles, and what the app sent is checked on the stub's stored messages.
 */
package sk.gov.renrilio

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.ChatActivity
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.MessageSenderFragment
import sk.gov.renrilio.fragments.OfficersListFragment
import stubserver.StubServer
import stubserver.int
import stubserver.json
import stubserver.str

/** A farmer contacts its officers on WhatsApp, reads the messages sent to it and chats. */
class MessagesTest : AppTestBase() {

    @Test
    fun farmerListsItsOfficersAndOpensWhatsAppWithOne() {
        val drawer = signIn("9000000100")
        // This is the farmer drawer's exact list, in order; staff menus differ, as the last test
        // checks.
        assertEquals(listOf("View News Feed", "Contact Officers", "Messages", "Logout", "Privacy Policy"), menuLabels(drawer))
        openMenu(drawer, "Contact Officers")
        val dialog = fragment<OfficersListFragment>(drawer)
        val names = rowTexts(dialog.recyclerView)
        assertEquals(listOf("Dina District", "Bikash Block", "Farida Field", "Deepak Entry", "Amit Approver", "Olga Organic"), names)
        // Row 1's phone number is checked here, and the intent below must carry that same number.
        assertEquals("9000000003", rowTexts(dialog.recyclerView, R.id.phone)[1])

        // The call button opens a view intent for the com.whatsapp package, with 91 placed before
        // the ten-digit number, rather than the dialer. The dialog closes once the intent has
        // started.
        dialog.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.call).performClick()
        idle()
        val whatsApp = shadowOf(drawer).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsApp.action)
        assertEquals("com.whatsapp", whatsApp.`package`)
        assertEquals("https://api.whatsapp.com/send?phone=919000000003", whatsApp.dataString)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun farmerReadsAnOfficersMessageAndReplies() {
        // Seeds one message from user 3 to the farmer, uid 11.
        message(3, 11, "Please bring your land papers")
        val drawer = signIn("9000000100")
        val senders = senders(drawer)
        assertEquals(listOf("Bikash Block"), rowTexts(senders.recyclerView))
        assertEquals(listOf("Please bring your land papers"), rowTexts(senders.recyclerView, R.id.message))

        val chat = openChat(drawer, senders, 0)
        // The chat opens with the farmer as sender and the officer as receiver, the direction in
        // which replies go.
        assertEquals(listOf(11, 3), listOf(chat.intent.getIntExtra("senderId", 0), chat.intent.getIntExtra("receiverId", 0)))
        assertEquals(listOf("them: Please bring your land papers"), bubbles(chat))
        chat.message.setText("I will come tomorrow")
        chat.send.performClick()
        // Sending is asynchronous; the chat's list grows to 2 once the stub has stored the reply.
        waitUntil { chat.chats.size == 2 }
        assertEquals(listOf("them: Please bring your land papers", "me: I will come tomorrow"), bubbles(chat))
        val sent = server.messages.all().last()
        assertEquals(listOf(11, 3, "I will come tomorrow"), listOf(sent.int("senderId"), sent.int("receiverId"), sent.str("message")))
    }

    @Test
    fun sendersAreListedOnceWithTheirLatestMessageAndAnEmptyReplyIsRefused() {
        val drawer = signIn("9000000100")
        val none = senders(drawer)
        // With no messages, the dialog shows an error text instead of a list. It is dismissed so
        // that the next tap opens a fresh one.
        assertEquals("Messages not found", none.error.text.toString())
        none.dismiss()
        idle()

        message(3, 11, "Please bring your land papers")
        message(4, 11, "Soil testing on Friday")
        // Two messages come from user 3 and one from user 4. The dialog lists each sender once,
        // and user 3's row carries its later message.
        message(3, 11, "And your Aadhaar card")
        val senders = senders(drawer)
        assertEquals(listOf("Bikash Block", "Farida Field"), rowTexts(senders.recyclerView))
        assertEquals(listOf("And your Aadhaar card", "Soil testing on Friday"), rowTexts(senders.recyclerView, R.id.message))

        val chat = openChat(drawer, senders, 0)
        // The chat with user 3 holds both of that sender's messages.
        assertEquals(2, bubbles(chat).size)
        chat.send.performClick()
        idle()
        assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast())
        // The empty send is refused on the phone, so the stub still holds only the three seeded
        // messages.
        assertEquals(3, server.messages.all().size)
    }

    @Test
    fun aChatWhoseMessagesFailToLoadStillSends() {
        message(3, 11, "Please bring your land papers")
        val drawer = signIn("9000000100")
        val senders = senders(drawer)
        // The chat's messages fail to load here, so openChat cannot be used, because it waits for
        // a nonempty conversation. The row is tapped directly, and the test only waits for
        // replies.
        server.failNext("api/messages")
        senders.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.call).performClick()
        val chat: ChatActivity = next(drawer)
        waitForReplies()
        chat.message.setText("I will come tomorrow")
        chat.send.performClick()
        waitForReplies()
        assertEquals("I will come tomorrow", server.messages.all().last().str("message"))
    }

    @Test
    fun staffHaveNoMessagesRow() {
        assertFalse("Messages" in menuLabels(signIn("9000000003")))
    }

    private fun message(from: Int, to: Int, text: String) {
        // Stored with the stub's current time as dateTime.
        server.messages.save(json("senderId" to from, "receiverId" to to, "message" to text, "dateTime" to StubServer.now()))
    }

    /** Taps the Messages row: the senders dialog, once the server has answered. */
    private fun senders(drawer: DrawerActivity): MessageSenderFragment {
        openMenu(drawer, "Messages")
        val dialog = fragment<MessageSenderFragment>(drawer)
        // The test treats a set adapter as the sign that the server has answered.
        waitUntil { dialog.recyclerView.adapter != null }
        return dialog
    }

    /** Taps a sender's row: the chat it opens, with the conversation loaded. */
    private fun openChat(drawer: DrawerActivity, senders: MessageSenderFragment, position: Int): ChatActivity {
        senders.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.call).performClick()
        val chat: ChatActivity = next(drawer)
        // Waits for at least one loaded message, so this helper suits only chats that already have
        // messages.
        waitUntil { chat.chats.isNotEmpty() }
        return chat
    }

    /** Each chat row as "me: text" (the user's own side) or "them: text". */
    private fun bubbles(chat: ChatActivity): List<String> {
        layOut(chat)
        val list = chat.findViewById<RecyclerView>(R.id.recyclerView)
        // The returned texts are not used; the call is made only for its effect on the list before
        // the holders are read below.
        rowTexts(list, R.id.dateTime)
        return (0 until list.adapter!!.itemCount).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            val mine = row.findViewById<TextView>(R.id.senderText)
            // A row counts as the user's own when its senderText view is visible; otherwise its
            // receiverText is read.
            if (mine.visibility == View.VISIBLE) "me: ${mine.text}" else "them: ${row.findViewById<TextView>(R.id.receiverText).text}"
        }
    }
}
