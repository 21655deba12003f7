/*
 * Stand-in for the two ABP servers the starter calls, which cannot be had here: the identity server
 * (port 44318: JWKS, a sign-in token endpoint, the identity API and application-configuration) and the
 * common service (port 44328: base data). It serves a JSON file in ABP's wire shapes
 * (stubs/abp-data.json unless another path is given), scoped to the tenant of the `__tenant` header,
 * else of the token's `tenantid`.
 */
package stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.nimbusds.jose.JOSEObjectType
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.UUID

class AbpStandIn(val data: ObjectNode) {
    private val mapper = ObjectMapper()
    private val key = RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate()
    private val identity: HttpServer = server(IDENTITY_PORT, ::identity)
    private val common: HttpServer = server(COMMON_PORT, ::common)

    fun start() = apply { identity.start(); common.start() }

    fun stop() = listOf(identity, common).forEach { it.stop(0) }

    private fun server(port: Int, handler: (HttpExchange, String) -> Pair<Int, Any?>) =
        HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { exchange ->
                val (status, body) = try {
                    handler(exchange, exchange.requestURI.path.trim('/'))
                } catch (e: Exception) {
                    500 to error(e.toString())
                }
                val bytes = mapper.writeValueAsBytes(body)
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }

    private fun identity(exchange: HttpExchange, path: String): Pair<Int, Any?> {
        if (path == ".well-known/openid-configuration/jwks") return 200 to JWKSet(key.toPublicJWK()).toJSONObject()
        // This endpoint signs a token for any userName found in the data and reads no password,
        // grant_type or client. A real OAuth 2.0 token endpoint rejects a request that has no
        // grant_type.
        if (path == "connect/token") {
            val userName = form(String(exchange.requestBody.readBytes()))["username"]
            val user = records("users").find { it["userName"].asText() == userName } ?: return 400 to mapOf("error" to "invalid_grant")
            return 200 to mapOf("access_token" to sign(user), "token_type" to "Bearer")
        }
        val claims = claims(exchange)
        val tenant = tenant(exchange, claims)
        val users = records("users", tenant)
        // like ABP, application-configuration answers anonymous callers too, with no policy granted
        if (path == "api/abp/application-configuration") {
            val policies = users.find { it["id"].asText() == claims?.subject }?.get("grantedPolicies")?.associate { it.asText() to true }
            return 200 to mapOf("auth" to mapOf("grantedPolicies" to (policies ?: emptyMap())))
        }
        if (claims == null) return 401 to error("Unauthorized")
        val roles = records("roles", tenant)
        val units = records("organizationUnits", tenant)
        val query = form(exchange.requestURI.rawQuery)
        val page = { items: List<JsonNode> -> paged(items, query["SkipCount"], query["MaxResultCount"]) }
        val segments = path.removePrefix("api/identity/").split("/")
        val id = segments.getOrNull(1)
        fun byId(items: List<JsonNode>) = items.find { it["id"].asText() == id }
        fun linked(items: List<JsonNode>, owner: JsonNode?, field: String) =
            owner?.get(field)?.map { it.asText() }?.let { ids -> items.filter { it["id"].asText() in ids } }
        val answer: Any? = when (segments[0] to segments.getOrNull(2)) {
            "users" to null -> if (id != null) byId(users) else page(users.filter {
                linksTo(it, "roleIds", query["RoleId"]) && linksTo(it, "organizationUnitIds", query["OrganizationUnitId"])
            })
            "users" to "roles" -> linked(roles, byId(users), "roleIds")?.let { mapOf("items" to it) }
            "users" to "organization-units" -> linked(units, byId(users), "organizationUnitIds")
            "roles" to null -> page(roles)
            "organization-units" to null -> if (id != null) byId(units) else page(units)
            "organization-units" to "roles" -> linked(roles, byId(units), "roleIds")?.let(page)
            "organization-units" to "members" -> byId(units)?.let { page(users.filter { u -> linksTo(u, "organizationUnitIds", id) }) }
            else -> null
        }
        return if (answer == null) 404 to error("Not found: $path") else 200 to answer
    }

    private fun common(exchange: HttpExchange, path: String): Pair<Int, Any?> {
        if (path != "api/Common/BaseData/list") return 404 to error("Not found: $path")
        val payload = mapper.readTree(exchange.requestBody)
        val tenant = tenant(exchange, claims(exchange))
        val items = records("baseData", tenant).filter { it["category"].asText() == payload["category"]?.asText() }
        return 200 to paged(items, payload["skipCount"]?.asText(), payload["maxResultCount"]?.asText())
    }

    private fun records(name: String): List<JsonNode> = data[name].toList()

    private fun records(name: String, tenant: String?) =
        records(name).filter { it["tenantId"].let { t -> t == null || t.isNull || t.asText() == tenant } }

    private fun linksTo(record: JsonNode, field: String, id: String?) = id == null || record[field].any { it.asText() == id }

    private fun paged(items: List<JsonNode>, skip: String?, max: String?) = mapOf(
        "totalCount" to items.size,
        "items" to items.drop(skip?.toInt() ?: 0).take(max?.toInt() ?: 10)
    )

    private fun sign(user: JsonNode): String {
        val header = JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType("at+jwt")).keyID(key.keyID).build()
        val claims = JWTClaimsSet.Builder()
            .subject(user["id"].asText())
            .claim("tenantid", user["tenantId"].asText())
            .expirationTime(Date(System.currentTimeMillis() + 3_600_000))
            .build()
        return SignedJWT(header, claims).apply { sign(RSASSASigner(key)) }.serialize()
    }

    private fun claims(exchange: HttpExchange): JWTClaimsSet? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val jwt = runCatching { SignedJWT.parse(token) }.getOrNull() ?: return null
        return jwt.jwtClaimsSet.takeIf { jwt.verify(RSASSAVerifier(key)) && it.expirationTime.after(Date()) }
    }

    private fun tenant(exchange: HttpExchange, claims: JWTClaimsSet?) =
        exchange.requestHeaders.getFirst("__tenant") ?: claims?.getStringClaim("tenantid")

    private fun form(text: String?) = text.orEmpty().split("&").filter { "=" in it }.associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8)
    }

    private fun error(message: String) = mapOf("error" to mapOf("message" to message))

    companion object {
        const val IDENTITY_PORT = 44318
        const val COMMON_PORT = 44328

        fun load(path: String) = AbpStandIn(ObjectMapper().readTree(File(path)) as ObjectNode)
    }
}

fun main(args: Array<String>) {
    AbpStandIn.load(args.firstOrNull() ?: "stubs/abp-data.json").start()
    println("ABP stand-in: identity server on ${AbpStandIn.IDENTITY_PORT}, common service on ${AbpStandIn.COMMON_PORT}")
}
