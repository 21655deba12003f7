/*
 * Runs the example application on a random port with Spring Boot's test support and drives it over
 * HTTP through TestRestTemplate. The AbpStandIn servers answer the starter's token, identity and
 * base-data calls; they are started once in @BeforeAll from a JSON data file. token() signs in at
 * the identity port, and get() sends a bearer token and an optional __tenant header to the
 * application and parses the JSON reply. record() hands out a live data record for in-place edits,
 * and eventually() polls for the effects of RabbitMQ messages. Every test shares the standIn data,
 * so edits made by one test stay for the tests run after it.
 */
package cloud.beldetix.abp

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import cloud.beldetix.abp.auth.AbpAuthArgumentResolver
import cloud.beldetix.abp.auth.AbpGrantedAuthoritiesConverter
import cloud.beldetix.abp.common.RemoteCommonService
import cloud.beldetix.abp.identity.RemoteIdentityService
import cloud.beldetix.abp.remote.AbpHttpClient
import cloud.beldetix.abp.remote.HttpClient
import cloud.beldetix.abp.starter.AbpContext
import cloud.beldetix.example.ExampleApplication
import cloud.beldetix.example.ExampleController
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import org.springframework.amqp.rabbit.core.RabbitTemplate
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.cache.CacheManager
import org.springframework.context.ApplicationContext
import org.springframework.core.DefaultParameterNameDiscoverer
import org.springframework.core.MethodParameter
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.core.authority.AuthorityUtils
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.jwt.JwtDecoder
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.context.request.ServletWebRequest
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter
import stubs.AbpStandIn

/** Boots the example application against the ABP stand-in and the real RabbitMQ. */
@SpringBootTest(classes = [ExampleApplication::class], webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AbpStarterTest {
    @Autowired
    lateinit var rest: TestRestTemplate

    @Autowired
    lateinit var context: ApplicationContext

    /**
     * Publishes change events to the RabbitMQ exchange the starter listens on, which makes it drop
     * cached entries.
     */
    @Autowired
    lateinit var rabbitTemplate: RabbitTemplate

    /**
     * Holds the status code and the parsed JSON reply. body is null when the reply has no body, as
     * for a dictionary value that is not found.
     */
    private class Answer(val status: Int, val body: JsonNode?)

    /**
     * Form-posts only a username to the AbpStandIn identity port, not to the application. A name
     * missing from its data gets no access_token, so asText() then fails with a
     * NullPointerException.
     */
    private fun token(userName: String): String = rest.postForObject(
        "http://localhost:${AbpStandIn.IDENTITY_PORT}/connect/token",
        LinkedMultiValueMap(mapOf("username" to listOf(userName))), JsonNode::class.java
    )["access_token"].asText()

    /**
     * The path is relative, so TestRestTemplate sends it to the application's random port.
     * TestRestTemplate does not throw on 4xx or 5xx, so 401 and 403 replies come back as an Answer
     * with their error body.
     */
    private fun get(path: String, token: String? = null, tenant: String? = null): Answer {
        val headers = HttpHeaders()
        token?.let { headers.setBearerAuth(it) }
        tenant?.let { headers.set("__tenant", it) }
        val response = rest.exchange(path, HttpMethod.GET, HttpEntity<Any>(headers), String::class.java)
        /**
         * The reply is read as text and parsed here, so an empty reply leaves body null.
         */
        return Answer(response.statusCodeValue, response.body?.let { mapper.readTree(it) })
    }

    /**
     * Returns the very node held in standIn.data, so put() or add() on it changes what AbpStandIn
     * serves on its next request, with no restart. If no record has that id, this throws
     * NoSuchElementException.
     */
    private fun record(name: String, id: String) = standIn.data[name].first { it["id"].asText() == id } as ObjectNode

    /**
     * Polls up to 100 times with 100 ms pauses, about 10 seconds, and returns at the first true.
     * The final assertTrue makes a timeout fail the test instead of passing quietly.
     */
    private fun eventually(check: () -> Boolean) {
        repeat(100) { if (check()) return; Thread.sleep(100) }
        assertTrue(check())
    }

    @Test
    fun `auto-configuration gives the ABP beans and AbpContext answers`() {
        // Each listed type must resolve to exactly one bean, so a second bean of any of them fails
        // here. The type's simple name is the failure message.
        listOf(
            HttpClient::class, RemoteIdentityService::class, RemoteCommonService::class, JwtDecoder::class,
            BearerTokenResolver::class, AbpGrantedAuthoritiesConverter::class, CacheManager::class
        ).forEach { assertEquals(1, context.getBeanNamesForType(it.java).size, it.simpleName) }
        // AbpContext.getBean must hand back the very instance the Spring context holds.
        assertSame(context.getBean(RemoteIdentityService::class.java), AbpContext.getBean<RemoteIdentityService>())
    }

    @Test
    fun `bearer token from the identity server is required except on permitted paths`() {
        val alice = token("alice")
        assertEquals(200, get("/me", alice).status)
        val unauthorized = """{"error":{"code":401,"message":"Authorization failed! Please login and try again."}}"""
        val none = get("/me")
        assertEquals(401, none.status)
        assertEquals(mapper.readTree(unauthorized), none.body)
        // Keeps alice's header and claims but puts bob's signature on them, so only the signature
        // check can reject the token. The reply must match the 401 body exactly.
        val forged = alice.substringBeforeLast('.') + "." + token("bob").substringAfterLast('.')
        assertEquals(mapper.readTree(unauthorized), get("/me", forged).body)
        // This path is open without a token.
        assertEquals(200, get("/dictionary/gender").status)
        // the token is also read from the access_token query parameter
        assertEquals(401, get("/dictionary/gender?access_token=$forged").status)
        // A valid token in the query parameter passes, so the 401 just before comes from the
        // forged signature. An invalid token fails even on this open path.
        assertEquals(200, get("/dictionary/gender?access_token=$alice").status)
    }

    @Test
    fun `granted policies are authorities for @Secured`() {
        val users = get("/users?departmentId=ou-sales", token("alice"))
        // alice holds AbpIdentity.Users, and the two ou-sales members come back in the served
        // order.
        assertEquals(listOf("u-alice", "u-carol"), users.body!!.map { it["id"].asText() })
        val denied = get("/users?departmentId=ou-sales", token("carol"))
        // carol lacks that policy, so @Secured refuses her with 403 and the ABP-style error body
        // below.
        assertEquals(403, denied.status)
        assertEquals(
            mapper.readTree("""{"error":{"code":403,"message":"Permission denied! Given policy has not granted."}}"""),
            denied.body
        )
    }

    @Test
    fun `controller arguments are filled from the token`() {
        // Each four-element list is destructured through List's component1 to component4, giving
        // one sign-in per user and tenant.
        for ((userName, id, tenant, displayName) in listOf(
            listOf("alice", "u-alice", "t-acme", "LiAlice"), listOf("bob", "u-bob", "t-globex", "ZhaoBob")
        )) {
            val me = get("/me", token(userName)).body!!
            assertEquals(id, me["userId"].asText())
            assertEquals(tenant, me["tenantId"].asText())
            assertEquals(id, me["user"]["id"].asText())
            // displayName is what the controller gets from user.toString().
            assertEquals(displayName, me["displayName"].asText())
        }
        // a permitted path called with no token holds the anonymous authentication: no user id
        val resolver = context.getBean(RequestMappingHandlerAdapter::class.java).argumentResolvers!!.first { it is AbpAuthArgumentResolver }
        // Index 1 of me() is userId; index 0 is the AbpUser.
        val userId = MethodParameter(ExampleController::class.java.methods.first { it.name == "me" }, 1)
        // Without a name discoverer, getParameterName() gives null. userId and tenantId are both
        // String, so their type alone cannot tell them apart.
        userId.initParameterNameDiscovery(DefaultParameterNameDiscoverer())
        SecurityContextHolder.getContext().authentication =
            AnonymousAuthenticationToken("key", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"))
        // The model-and-view container and the binder factory are passed as null. Under this
        // authentication the resolver must answer null for userId.
        assertEquals(null, resolver.resolveArgument(userId, null, ServletWebRequest(MockHttpServletRequest()), null))
        // Clears this thread's security context so the anonymous authentication does not leak into
        // later tests.
        SecurityContextHolder.clearContext()
    }

    @Test
    fun `identity look-ups map ABP's JSON, and a failed call answers 403`() {
        val alice = token("alice")
        val me = get("/me", alice).body!!
        assertEquals("Sales", me["departments"][0]["displayName"].asText())
        // alice has one role, Manager, at level 1, and the level is printed raw from its JSON
        // node.
        assertEquals("Manager:1", me["roles"].joinToString { it["name"].asText() + ":" + it["level"] })
        val departments = get("/departments", alice).body!!
        assertEquals(listOf("Sales", "Sales East"), departments["departments"].map { it["displayName"].asText() })
        assertEquals(listOf(1, 2), departments["roles"].map { it["level"].asInt() })
        assertEquals("Sales East", get("/departments/ou-east", alice).body!!["department"]["displayName"].asText())
        // a user with no surname nor name shows its userName
        assertEquals("bulk", get("/me", token("bulk")).body!!["displayName"].asText())
        // An unknown id makes AbpStandIn answer 404, and the starter turns that failed call into
        // 403 for the caller.
        assertEquals(403, get("/departments/unknown", alice).status)
    }

    @Test
    fun `identity look-ups fetch every page`() {
        val bulk = token("bulk")
        val departments = get("/departments", bulk).body!!
        // BULK is 150, above the 100-item page, so these counts show that each look-up fetched a
        // second page instead of stopping at the first.
        assertEquals(BULK, departments["departments"].size())
        assertEquals(BULK, departments["roles"].size())
        // Roles 0 to 3 are set in start(). Role 0 has Level 0, role 1 has none, role 2 has the
        // non-number "high" and role 3 has 3, giving 0, 0, 0, 3.
        assertEquals(listOf(0, 0, 0, 3), departments["roles"].take(4).map { it["level"].asInt() })
        val department = get("/departments/ou-bulk-0", bulk).body!!
        // u-bulk and u-bulk-1 to u-bulk-149 all belong to ou-bulk-0, and only ou-bulk-0 links
        // every role.
        assertEquals(BULK, department["users"].size())
        assertEquals(BULK, department["roles"].size())
        // The @Secured search passes because u-bulk holds AbpIdentity.Users, and it also returns
        // all 150 members.
        assertEquals(BULK, get("/users?departmentId=ou-bulk-0", bulk).body!!.size())
    }

    @Test
    fun `dictionary data is paged through and found by value`() {
        // No token is sent. These items have a null tenantId, which AbpStandIn serves to any
        // tenant, and v0 to v149 must come back in order across pages.
        assertEquals((0 until BULK).map { "v$it" }, get("/dictionary/bulk").body!!.map { it["value"].asText() })
        assertEquals("Female", get("/dictionary/gender/F").body!!["name"].asText())
        // A value not in the category leaves the reply empty, so body is null.
        assertEquals(null, get("/dictionary/gender/X").body)
    }

    @Test
    fun `change events on RabbitMQ drop the cached entries`() {
        val carol = token("carol")
        val alice = token("alice")
        val bob = token("bob")
        get("/me", carol)
        get("/me", alice)
        get("/users?departmentId=ou-sales", alice)
        // First the caches are warmed: carol's and alice's /me and alice's ou-sales search. Then
        // bob is refused, because the policies fetched for him lack AbpIdentity.Users.
        assertEquals(403, get("/users?departmentId=ou-rnd", bob).status)
        // These edits change AbpStandIn's data in place, and nothing tells the application yet.
        record("users", "u-carol").put("email", "carol@new.test")
        record("users", "u-alice").put("email", "alice@new.test")
        record("users", "u-bob").withArray("grantedPolicies").add("AbpIdentity.Users")
        // The reply still shows the old address because it comes from the cache.
        assertEquals("carol@acme.test", get("/me", carol).body!!["user"]["email"].asText())
        // Sends User.Updated events, with the event name as the routing key on the
        // xh_tenants_eventbus exchange, for carol and bob only. alice gets no event.
        for ((userName, tenant) in listOf("carol" to "t-acme", "bob" to "t-globex")) rabbitTemplate.convertAndSend(
            "xh_tenants_eventbus", "Volo.Abp.Users.User.Updated",
            """{"entity":{"id":"u-$userName","userName":"$userName","tenantId":"$tenant"}}"""
        )
        // Eviction happens asynchronously, so the test polls for the new address.
        eventually { get("/me", carol).body!!["user"]["email"].asText() == "carol@new.test" }
        // alice's record changed too, but with no event her cached entry stays. Only the users
        // named in events are dropped.
        assertEquals("alice@acme.test", get("/me", alice).body!!["user"]["email"].asText())
        // the changed user's granted policies and the user searches are fetched again too
        eventually { get("/users?departmentId=ou-rnd", bob).status == 200 }
        // Index 1 of the ou-sales search is carol, after alice, so the cached search was dropped
        // as well.
        assertEquals("carol@new.test", get("/users?departmentId=ou-sales", alice).body!![1]["email"].asText())

        assertEquals(2, get("/dictionary/color").body!!.size())
        (standIn.data["baseData"] as ArrayNode).addObject()
            .put("id", "d-green").put("category", "color").put("name", "Green").put("value", "green").put("sort", 3)
        // The added Green item is not served yet because the color list is cached.
        assertEquals(2, get("/dictionary/color").body!!.size())
        // A dictionary change event must drop the cached color list, even with an empty {}
        // payload.
        rabbitTemplate.convertAndSend("xh_tenants_eventbus", "Hd.Common.Abstractions.Dictionaries.DictionaryData", "{}")
        eventually { get("/dictionary/color").body!!.size() == 3 }
    }

    @Test
    fun `outgoing calls carry the caller's token and __tenant header`() {
        val alice = token("alice")
        // Raises the AbpHttpClient logger to DEBUG and captures its events in memory while one
        // request runs.
        val log = (LoggerFactory.getLogger(AbpHttpClient::class.java) as Logger).apply { level = Level.DEBUG }
        val logged = ListAppender<ILoggingEvent>().apply { start() }
        log.addAppender(logged)
        // alice's token carries tenant t-acme and ou-rnd is not visible to it, so the look-up
        // fails and answers 403.
        assertEquals(403, get("/departments/ou-rnd", alice).status)
        log.detachAppender(logged)
        // A null level makes the logger inherit its parent's level again.
        log.level = null
        // the HTTP client logs at debug level only, and without the caller's token
        assertEquals(setOf(Level.DEBUG), logged.list.map { it.level }.toSet())
        assertTrue(logged.list.none { alice in it.formattedMessage })
        // The __tenant header must be forwarded on the outgoing calls. AbpStandIn prefers it over
        // the token's tenantid, so the t-globex department is found with alice's token.
        val rnd = get("/departments/ou-rnd", alice, tenant = "t-globex").body!!
        assertEquals("R&D", rnd["department"]["displayName"].asText())
        assertEquals(listOf("u-bob"), rnd["users"].map { it["id"].asText() })
        assertEquals(listOf(3), rnd["roles"].map { it["level"].asInt() })
    }

    companion object {
        /**
         * This is more than the 100-item page size, so every bulk list spans two pages.
         */
        private const val BULK = 150
        private val mapper = ObjectMapper()
        /**
         * Loaded when the class loads and shared by every test. The path is resolved against the
         * working directory.
         */
        private val standIn = AbpStandIn.load("stubs/abp-data.json")

        @JvmStatic
        @BeforeAll
        fun start() {
            // a third tenant with more than one page (100 items) of everything
            fun add(name: String, vararg fields: Pair<String, Any?>) =
                (standIn.data[name] as ArrayNode).add(mapper.valueToTree<JsonNode>(mapOf("tenantId" to "t-bulk", *fields)))
            val roleIds = (0 until BULK).map { "r-bulk-$it" }
            // u-bulk is the bulk user who signs in. It holds every bulk role and the policy the
            // @Secured search needs.
            add("users", "id" to "u-bulk", "userName" to "bulk", "organizationUnitIds" to listOf("ou-bulk-0"),
                "roleIds" to roleIds, "grantedPolicies" to listOf("AbpIdentity.Users"))
            for (i in 0 until BULK) {
                // Index 0 is skipped because u-bulk is already a member, which gives ou-bulk-0 150
                // members.
                if (i > 0) add("users", "id" to "u-bulk-$i", "userName" to "bulk$i", "organizationUnitIds" to listOf("ou-bulk-0"))
                // role 1 has no Level and role 2 a Level that is no number: both read as 0
                val level = if (i == 1) emptyMap() else mapOf("Level" to if (i == 2) "high" else i)
                add("roles", "id" to roleIds[i], "name" to "Role $i", "extraProperties" to level)
                // Only ou-bulk-0 links all 150 roles; the other units link none.
                add("organizationUnits", "id" to "ou-bulk-$i", "displayName" to "Unit $i", "roleIds" to if (i == 0) roleIds else emptyList())
                // A null tenantId overrides t-bulk, so these items are shared by every tenant and
                // served with no token.
                add("baseData", "tenantId" to null, "id" to "d-bulk-$i", "category" to "bulk", "name" to "Bulk $i", "value" to "v$i", "sort" to i)
            }
            // The servers start only after the bulk records are added.
            standIn.start()
        }

        @JvmStatic
        @AfterAll
        fun stop() = standIn.stop()
    }
}
