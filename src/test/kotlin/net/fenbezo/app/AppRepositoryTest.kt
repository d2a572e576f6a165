/*
 * Exercises AppRepository against TestServer: registering, signing in and out, refusals and their
 * user messages, token refresh, poems and exports. Registering also signs in, so later calls in a
 * test act as the account registered last. Each test makes its own e-mail addresses so that
 * accounts from different tests do not collide. Failures are captured through failure and status
 * rather than through expected-exception rules.
 */
package net.fenbezo.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.fenbezo.app.data.AppRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The app's repository, as FenbezoApplication creates it, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest : TestServer() {
    private val repository = ApplicationProvider.getApplicationContext<FenbezoApplication>().repository
    private var emails = 0

    /**
     * The counter keeps apart two addresses made within the same nanoTime tick, as in poet123-0
     * and poet123-1.
     */
    private fun email() = "poet${System.nanoTime()}-${emails++}@example.com"

    /**
     * Returns whatever the block throws. The AssertionError raised when the block succeeds is
     * caught first and rethrown, so a block that does not fail, or an assertion inside it, fails
     * the test instead of coming back as the result.
     */
    private fun failure(block: suspend () -> Unit): Throwable = try {
        runBlocking { block() }
        throw AssertionError("expected a failure")
    } catch (error: AssertionError) {
        throw error
    } catch (error: Throwable) {
        error
    }

    /**
     * Any exception other than HttpException ends in a ClassCastException, which fails the test.
     */
    private fun status(block: suspend () -> Unit) = (failure(block) as HttpException).code()

    @Test
    fun registersSignsInAndListsWorks() = runBlocking {
        val email = email()
        // The address is passed with spaces around it, yet rememberedEmail is later expected to
        // equal the bare address, so register is expected to trim it.
        val user = repository.register(" $email ", "secret1", "李白")
        assertEquals("李白", user.nickname)
        val work = repository.createWork("静夜思", "床前明月光", "wangxizhi-kaijian", "FONT", "{}")
        repository.logout()
        assertFalse(repository.hasSession())
        assertEquals(email, repository.rememberedEmail())
        repository.login(email, "secret1")
        assertEquals(listOf(work.id), repository.works().map { it.id })
    }

    @Test
    fun refusalsMapToTheirMessages() {
        val email = email()
        runBlocking { repository.register(email, "secret1", "甲") }
        assertEquals(409, status { repository.register(email, "secret1", "乙") })
        assertEquals(401, status { repository.login(email, "wrong-pass") })
        val work = runBlocking { repository.createWork("", "白日依山尽", "wangxizhi-kaijian", "FONT", "") }
        // Registering a second account switches the session, so the first account's work now
        // belongs to someone else and updating it is refused with 403.
        runBlocking { repository.register(email(), "secret1", "乙") }
        val error = failure { repository.updateWork(work.copy(title = "改")) }
        assertEquals(403, (error as HttpException).code())
        assertEquals("当前会员等级暂不支持此操作", AppRepository.userMessage(error))
        // A wrong current password is expected as 400, not the 401 of a failed login.
        assertEquals(400, status { repository.changePassword("wrong-pass", "another1") })
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndARefusedRefreshDropsTheSession() = runBlocking {
        repository.register(email(), "secret1", "杜甫")
        repository.createWork("春望", "国破山河在", "wangxizhi-kaijian", "FONT", "")
        server.expireAccessTokens()
        // After the access token expires the call still succeeds through one refresh, and the
        // session stays.
        assertEquals(1, repository.works().size)
        assertTrue(repository.hasSession())
        // A refused refresh drops the stored session and hands back the 401.
        server.expireAccessTokens(refresh = true)
        assertEquals(401, status { repository.works() })
        assertFalse(repository.hasSession())
    }

    @Test
    fun aMutedUserCannotPractise() {
        val email = email()
        val work = runBlocking {
            repository.register(email, "secret1", "柳宗元")
            repository.setPublished(repository.createWork("江雪", "千山鸟飞绝", "wangxizhi-kaijian", "FONT", "").id, true)
        }
        // The user is muted only after publishing, so only the practice upload meets the refusal.
        server.mute(email)
        assertEquals(403, status { repository.uploadPracticeSubmission(work.shareSlug, ByteArray(64), "") })
    }

    @Test
    fun poemsComeFromTheServerOrSayWhyNot() = runBlocking {
        assertTrue(repository.matchPoem("疑是地上霜").startsWith("静夜思\n唐·李白"))
        // A sentence that matches no poem becomes a message with the general failure prefix.
        assertEquals("操作失败：没有找到匹配的诗文", AppRepository.userMessage(failure { repository.matchPoem("不存在的句子") }))
        assertTrue(repository.randomPoem("黄河 入海").startsWith("登鹳雀楼"))
        assertTrue(repository.analyzePoem("春眠不觉晓，处处闻啼鸟。\n夜来风雨声，花落知多少。").contains("五言绝句"))
    }

    @Test
    fun exportsDrawTheWork() = runBlocking {
        repository.register(email(), "secret1", "王维")
        val work = repository.createWork("相思", "红豆生南国，春来发几枝。", "wangxizhi-kaijian", "FONT", "")
        val png = repository.export(work.id, pdf = false, favorite = false, template = "grid", hd = false, a4 = false, compact = true)
        // A PNG file starts with one non-ASCII byte followed by the letters PNG, hence the offset
        // of 1; a PDF starts with %PDF.
        assertEquals("PNG", String(png, 1, 3))
        val pdf = repository.export(work.id, pdf = true, favorite = false, template = "classic", hd = false, a4 = true, compact = false)
        assertEquals("%PDF", String(pdf, 0, 4))
        // An unknown template is a bad request, and asking for the favourite export of a work that
        // is not a favourite gives 404.
        assertEquals(400, status { repository.export(work.id, false, false, "none", false, false, false) })
        assertEquals(404, status { repository.export(work.id, false, true, "classic", false, false, false) })
    }
}
