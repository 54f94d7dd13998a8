/*
 * Robolectric tests of the user registration view model against a MockWebServer. Responses are
 * queued before each call, and the test waits on the main looper for a nickname or an error. It
 * then reads the recorded POST bodies to compare what was sent with what the view model and
 * storage keep.
 */
package com.example.ibeaconsample.presentation.viewmodel

import com.example.ibeaconsample.TestSupport
import com.example.ibeaconsample.TestSupport.app
import com.example.ibeaconsample.di.AppModule
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserRegistrationViewModelTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        TestSupport.reset(server)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Takes the next recorded request, blocking until one exists. It checks that the request is
     * the registration POST and parses its JSON body.
     */
    private fun body() = server.takeRequest().run {
        assertEquals("POST /api/users", "$method $path")
        JSONObject(body.readUtf8())
    }

    @Test
    fun registerSendsSuffixedNicknameAndSavesTheServersAnswer() {
        server.enqueue(TestSupport.json("""{"success":true,"message":"ok","data":{"nickName":"kim_a","deviceUuid":"x"}}"""))
        val vm = AppModule.provideUserRegistrationViewModel(app)

        // The view model sends a suffixed form of the entered name, which must equal the nickname
        // the server echoes back.
        vm.registerUser("kim")
        TestSupport.awaitMain { vm.registeredNickname.value != null }

        val sent = body()
        assertEquals("kim_a", sent.getString("nickName"))
        // fromString throws on a malformed value, so this line also checks that a real UUID was
        // sent. The stored device_uuid must equal its normalized form.
        val uuid = UUID.fromString(sent.getString("deviceUuid")).toString()
        assertEquals("kim_a", vm.registeredNickname.value)
        // The answered nickname is kept both in the view model and in secure storage.
        assertEquals("kim_a", AppModule.provideSecureStorage(app).getServerNickname())
        assertEquals(uuid, app.getSharedPreferences("secure_user_prefs", 0).getString("device_uuid", null))
        assertNull(vm.errorMessage.value)
    }

    @Test
    fun refusedOrFailedRegistrationIsReportedAndNotSaved() {
        // A refusal with success false comes first, then a 500; both attempts must end in errors
        // and leave nothing saved.
        server.enqueue(TestSupport.json("""{"success":false,"message":"taken","data":null}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        val vm = AppModule.provideUserRegistrationViewModel(app)

        vm.registerUser("kim")
        TestSupport.awaitMain { vm.errorMessage.value != null }
        // A refusal shows the server's message after a fixed prefix.
        assertEquals("사용자 등록 실패: taken", vm.errorMessage.value)
        vm.registerUser("kim")
        // The wait checks the text itself, because errorMessage is already non-null from the first
        // attempt.
        TestSupport.awaitMain { vm.errorMessage.value!!.contains("HTTP 500") }

        // Each attempt sends a different device UUID, so a failed attempt does not keep its id for
        // the next one.
        assertNotEquals(body().getString("deviceUuid"), body().getString("deviceUuid"))
        assertNull(vm.registeredNickname.value)
        assertNull(AppModule.provideSecureStorage(app).getServerNickname())
    }
}
