// Stand-in for the merchant service's backend (not served here): REST API, uploads, Slack webhook and push/chat socket, in memory.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import standin.server.SocketIo.Companion.log
import standin.server.SocketIo.Companion.prim
import standin.server.SocketIo.Companion.str
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Start with `StandInServer().start()`, point the app at [url] (system property `standin.server`), act as the other
 * side through the public methods. Authenticated calls carry headers `pkid` and `sessionId` of a logged-in user.
 */
class StandInServer(private val port: Int = 0) {
    class Fail(val http: Int, val code: String, msg: String = "error $code") : Exception(msg)
    /** An order line a customer picks: product by _id, code or productId; options by option id or name to value ids or names. */
    class Item(val product: String, val quantity: Int = 1, val options: Map<String, List<String>> = emptyMap(), val note: String = "")
    private class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: ByteArray) {
        val fields = HashMap<String, String>()
        val files = ArrayList<Pair<String, String>>() // part name to stored key
        val json: JsonObject by lazy { JsonParser().parse(String(body, Charsets.UTF_8)).asJsonObject }
        fun f(k: String) = fields[k]
    }

    private lateinit var http: HttpServer
    val url: String get() = "http://127.0.0.1:${http.address.port}"
    private val rnd = SecureRandom()
    val io = SocketIo({ c -> synchronized(this) { connectionConfig(c) } }, { c, e, a, ack -> synchronized(this) { socketEvent(c, e, a, ack) } })

    // Settable through the interface
    var vercode = 34
    var vercodeOptional = 34
    var socketLog = false
    /** A path answered 502 with a plain text page, as a gateway does while the service behind it is down. */
    @Volatile var downPath: String? = null
    var orderTimerSeconds = 120
    var clockOffsetMs = 0L
    val priceCard: JsonObject = obj("base" to 10.0, "minimum" to 15, "moving" to 1.5, "waiting" to 0.5, "deliveryContribution" to 5)

    // In-memory state
    private val otps = HashMap<String, String>()
    private val deposits = HashMap<Long, Pair<String, String>>()
    private val users = ArrayList<JsonObject>()
    private val stores = LinkedHashMap<String, JsonObject>()
    private val products = ArrayList<JsonObject>()
    private val collections = ArrayList<JsonObject>()
    private val orders = ArrayList<JsonObject>()
    private val conversations = ArrayList<JsonObject>() // {_id, orderId, merchantPkid, otherPkid, messages[]}; support: orderId null, otherPkid "support"
    private val wallets = HashMap<Long, Double>()
    private val transactions = ArrayList<JsonObject>()
    private val vouchers = HashMap<String, JsonObject>()
    private val pushes = ArrayList<JsonObject>()
    val receipts = ArrayList<JsonObject>()
    val payments = ArrayList<JsonObject>()
    /** While set, uploads to the buckets fail (as S3 does when it can't be reached). */
    @Volatile var refuseUploads = false
    val slackPosts = ArrayList<String>()
    val requests = ArrayList<String>() // "METHOD uri" of each REST request answered, for tests that count calls
    private val files = HashMap<String, ByteArray>()
    private var seq = 1000L
    private var lastMessageMs = 0L // message times strictly increase, so a createdAt cursor never skips one
    private val categories = listOf(obj("_id" to "c1", "catEn" to "Restaurants", "catAr" to "مطاعم", "iconUrl" to "https://images.example/categories/c1.png"),
        obj("_id" to "c2", "catEn" to "Groceries", "catAr" to "بقالة", "iconUrl" to "https://images.example/categories/c2.png"),
        obj("_id" to "c3", "catEn" to "Sweets", "catAr" to "حلويات", "iconUrl" to "https://images.example/categories/c3.png"))
    private val banks = listOf(obj("banken" to "Al Rajhi Bank", "bankar" to "مصرف الراجحي"), obj("banken" to "National Commercial Bank", "bankar" to "البنك الأهلي"))
    private val cities = mapOf("966" to listOf(obj("provinceEn" to "Riyadh", "provinceAr" to "الرياض", "cityEn" to "Riyadh", "cityAr" to "الرياض"),
        obj("provinceEn" to "Makkah", "provinceAr" to "مكة", "cityEn" to "Jeddah", "cityAr" to "جدة")))
    private val purposes = listOf(obj("_id" to 1, "purposeEn" to "Wallet top-up", "purposeAr" to "شحن المحفظة"),
        obj("_id" to 2, "purposeEn" to "Voucher", "purposeAr" to "قسيمة"), obj("_id" to 3, "purposeEn" to "Commission", "purposeAr" to "عمولة"))
    private val pointsOfSale = arrayListOf(obj("name" to "Olaya Mobile Shop", "address" to "Olaya St, Riyadh", "lat" to 24.69, "lon" to 46.685))

    fun start(): StandInServer {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-http").apply { isDaemon = true } }
        http.createContext("/") { ex -> serve(ex) }
        http.start()
        log("listening at $url")
        return this
    }

    fun stop() = http.stop(0)

    // ---------------------------------------------------------------- interface for tests (the other side)

    @Synchronized fun otpFor(mobile: String): String? = otps.entries.firstOrNull { it.key.endsWith(digits(mobile)) }?.value
    @Synchronized fun depositAmounts(mobile: String): Pair<String, String>? = userByPhone(digits(mobile))?.let { deposits[it["pkid"].asLong] }
    @Synchronized fun user(pkid: Long): JsonObject? = users.firstOrNull { it["pkid"].asLong == pkid }
    @Synchronized fun userByMobile(mobile: String): JsonObject? = userByPhone(digits(mobile))
    @Synchronized fun store(code: String): JsonObject? = stores[code]
    @Synchronized fun productsOf(storeCode: String): List<JsonObject> = products.filter { str(it["storeCode"]) == storeCode && !it["isDeleted"].asBoolean }
    @Synchronized fun collectionsOf(storeCode: String): List<JsonObject> = collections.filter { str(it["storeCode"]) == storeCode && !it["isDeleted"].asBoolean }
    @Synchronized fun order(id: String): JsonObject? = orders.firstOrNull { str(it["_id"]) == id }
    @Synchronized fun pushesFor(pkid: Long): List<JsonObject> = pushes.filter { it["to"].asLong == pkid }
    @Synchronized fun balance(pkid: Long): Double = wallets[pkid] ?: 0.0
    @Synchronized fun file(key: String): ByteArray? = files[key]
    fun socketConnected(pkid: Long) = io.clients().any { it.pkid == pkid.toString() }
    /** The socket host drops the merchant's connections. */
    fun dropSocket(pkid: Long) = io.clients().filter { it.pkid == pkid.toString() }.forEach { io.disconnect(it) }
    fun setVersion(code: Int, optional: Int) { vercode = code; vercodeOptional = optional }
    fun advanceTime(ms: Long) { synchronized(this) { clockOffsetMs += ms; expireDue() } }

    /** A registered merchant (activated unless told otherwise, then with its deposit amounts); returns its pkid. */
    @Synchronized fun addMerchant(countryCode: String, mobile: String, name: String, activated: Boolean = true): Long =
        newUser(countryCode, mobile, name, "").also { user(it)!!.addProperty("isActivated", activated); if (!activated) deposits[it] = Pair(amount(), amount()) }

    /** The merchant's store, as the store wizard creates it (category c1, open every day); returns its code. */
    @Synchronized fun addStore(pkid: Long, code: String, name: String, lat: Double = 24.7136, lon: Double = 46.6753): String {
        val r = Req("POST", "/api/restaurant/create", emptyMap(), emptyMap(), ByteArray(0))
        val days = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
        r.fields.putAll(mapOf("_id" to code, "address" to "", "name" to name, "arName" to name, "ownerId" to pkid.toString(), "fixedDeliveryCost" to "10",
            "restaurantCategory" to "c1", "isActive" to "1", "storeLoc.coordinates" to "[$lon,$lat]", "vat" to """{"isVatIncluded":true,"percent":15}""",
            "weekDays" to days.joinToString(",", "{", "}") { "\"$it\":{\"openAt\":\"2020-01-01T08:00:00.000\",\"closeAt\":\"2020-01-01T23:00:00.000\"}" }))
        createStore(r)
        return code
    }

    /** Logs the user in as verifyOTP would and returns the new sessionId. */
    @Synchronized fun login(pkid: Long): String = newSession(user(pkid)!!)

    @Synchronized fun addVoucher(code: String, amount: Double, disabled: Boolean = false, expired: Boolean = false) {
        vouchers[code] = obj("code" to code, "amount" to amount, "disabled" to disabled, "expired" to expired)
    }

    @Synchronized fun addPointOfSale(name: String, address: String, lat: Double, lon: Double) { pointsOfSale.add(obj("name" to name, "address" to address, "lat" to lat, "lon" to lon)) }

    /** A product of a store at [price] (with [options] JSON), as the product screen creates it; returns its _id. */
    @Synchronized fun addProduct(storeCode: String, name: String, price: Double, options: String? = null, maxQuantity: Int = 5): String {
        val r = Req("POST", "/api/v2/foods", emptyMap(), emptyMap(), ByteArray(0))
        r.fields.putAll(mapOf("storeCode" to storeCode, "name" to name, "arName" to "$name ع", "baseCost" to (if (price == 0.0) "0" else price.toString()), "count" to "20", "maxQuantity" to "$maxQuantity"))
        options?.let { r.fields["options"] = it }
        return str((createProduct(user(stores[storeCode]!!["ownerId"].asLong)!!, r) as JsonObject)["data"].asJsonObject["_id"])!!
    }

    /** A collection of a store as the create screen makes it, [products] being its products JSON; returns its _id. */
    @Synchronized fun addCollection(storeCode: String, name: String, cost: Double, products: String, paid: Boolean = true, deliveryPaid: Boolean = false): String {
        val r = Req("POST", "/api/v3/foods/private", emptyMap(), emptyMap(), ByteArray(0))
        r.fields.putAll(mapOf("storeCode" to storeCode, "name" to name, "baseCost" to "$cost", "paymentStatus" to "$paid", "isDeliveryPaid" to "$deliveryPaid", "products" to products))
        return str((createCollection(user(stores[storeCode]!!["ownerId"].asLong)!!, r) as JsonObject)["data"].asJsonObject["_id"])!!
    }

    /** Credits (or with a negative amount debits) a wallet, as the payment side or an approved receipt would. */
    @Synchronized fun walletCredit(pkid: Long, amount: Double, purposeId: Long = 1, orderId: String? = null) {
        wallets[pkid] = (wallets[pkid] ?: 0.0) + amount
        transactions.add(obj("_id" to hex(), "ID" to ++seq, "createdAt" to now(), "updatedAt" to now(), "userId" to pkid, "purposeId" to purposeId,
            "amount" to Math.abs(amount), "mode" to if (orderId == null) "wallet" else "order", "operation" to if (amount >= 0) "credit" else "debit", "fortId" to null, "orderId" to orderId))
    }

    /** A customer orders from a store; the merchant gets a neworderreq push. Returns the order id. */
    @Synchronized fun placeOrder(storeCode: String, items: List<Item>, customerName: String = "Customer", customerMobile: String = "500000001",
                                 toLat: Double = 24.72, toLon: Double = 46.67): String {
        val store = stores[storeCode] ?: throw IllegalArgumentException("no store $storeCode")
        val itemsJ = JsonArray(); val opts = JsonArray(); val qty = JsonArray(); val costs = JsonArray(); val notes = JsonArray()
        var total = 0.0
        for (it in items) {
            val p = findProduct(it.product) ?: throw IllegalArgumentException("no product ${it.product}")
            val chosen = JsonArray()
            var unit = num(p["baseCost"])
            for ((optKey, vals) in it.options) {
                val o = p["options"].asJsonArray.map { e -> e.asJsonObject }.first { o -> optKey in listOf(str(o["_id"]), str(o["optionId"]), str(o["option"])) }
                val vs = JsonArray()
                for (v in vals) {
                    val value = o["values"].asJsonArray.map { e -> e.asJsonObject }.first { x -> v in listOf(str(x["_id"]), str(x["valueId"]), str(x["value"])) }
                    unit += num(value["price"])
                    vs.add(obj("_id" to str(value["_id"]), "value" to str(value["value"]), "arValue" to str(value["arValue"]), "price" to num(value["price"]), "basePrice" to num(value["basePrice"])))
                }
                chosen.add(obj("_id" to str(o["_id"]), "option" to str(o["option"]), "arOption" to str(o["arOption"]), "isMulti" to o["isMulti"], "isMandatory" to o["isMandatory"], "values" to vs))
            }
            itemsJ.add(obj("_id" to str(p["_id"]), "productId" to str(p["productId"])!!.toLong(), "storeCode" to storeCode, "name" to str(p["name"]), "arName" to str(p["arName"]),
                "prodDescription" to str(p["prodDescription"]), "arProdDescription" to str(p["arProdDescription"]), "cost" to unit, "url" to str(p["url"]), "count" to it.quantity, "createdAt" to str(p["createdAt"])))
            opts.add(chosen); qty.add(it.quantity); costs.add(unit * it.quantity); notes.add(it.note)
            total += unit * it.quantity
        }
        val from = store["storeLoc"].asJsonObject["coordinates"].asJsonArray
        val km = if (from.size() == 2) distanceKm(from[1].asDouble, from[0].asDouble, toLat, toLon) else 0.0
        val delivery = num(store["fixedDeliveryCost"])
        val customer = customers.getOrPut(customerMobile) { ++seq }
        val id = hex()
        val order = obj("_id" to id, "merchantPkid" to store["ownerId"].asLong, "estimatedCost" to total + delivery, "createdAt" to now(), "updatedAt" to now(), "confirmedAt" to now(),
            "deliveryCost" to delivery, "distance" to Math.round(km * 1000), "duration" to Math.ceil(km * 2) * 60, "orderStatus" to "DACC", "productStatus" to "ANY",
            "userPkid" to customer.toString(), "userName" to customerName, "userMobile" to customerMobile, "userCCode" to "+966", "timer" to obj("ctimer" to orderTimerSeconds),
            "fromLoc" to obj("type" to "Point", "coordinates" to from.deepCopy()), "toLoc" to obj("type" to "Point", "coordinates" to arr(toLon, toLat)),
            "products" to obj("_id" to hex(), "storeId" to obj("_id" to storeCode, "storeId" to store["storeId"], "name" to str(store["name"]), "arName" to str(store["arName"]), "address" to str(store["address"]), "type" to str(store["type"])),
                "totalCost" to total, "originalTotalCost" to total, "productCosts" to costs, "originalProductCosts" to costs, "quantities" to qty, "items" to itemsJ, "options" to opts,
                "productNotes" to notes, "payType" to "cash", "isDeliveryPaid" to false, "createdAt" to now()))
        orders.add(order)
        push(store["ownerId"].asLong, "neworderreq", id, "New order from $customerName", customer)
        return id
    }

    /** A captain takes the order; returns the captain's pkid. */
    @Synchronized fun assignCaptain(orderId: String, name: String = "Captain", mobile: String = "500000002", lat: Double = 24.70, lon: Double = 46.68): Long {
        val o = order(orderId)!!
        val pkid = customers.getOrPut(mobile) { ++seq }
        o.add("driver", obj("_id" to hex(), "pkid" to pkid.toString(), "email" to null, "mobile" to mobile, "name" to name, "loc" to obj("type" to "Point", "coordinates" to arr(lon, lat))))
        o.addProperty("driverPkid", pkid.toString()); o.addProperty("driverName", name); o.addProperty("driverMobile", mobile); o.addProperty("driverCCode", "+966")
        touch(o); return pkid
    }

    @Synchronized fun foodReady(orderId: String) = orderPush(orderId, "foodready", "Order is ready")
    @Synchronized fun captainPickedUp(orderId: String) = setStatus(orderId, "CONF", "PICK", "truck_loaded", "The captain picked up the order")
    @Synchronized fun endOrder(orderId: String) = setStatus(orderId, "FIN", "DEL", "orderended", "Order delivered")
    @Synchronized fun cancelOrder(orderId: String) = setStatus(orderId, "CAN", "CAN", "order_cancelled", "Order cancelled by the customer")
    @Synchronized fun expireOrder(orderId: String) = setStatus(orderId, "CAN", "EXP", "order_expired", "Order expired")
    /** The service takes the merchant offline (status OFF) and tells the app. */
    @Synchronized fun goOffline(pkid: Long) { user(pkid)!!.addProperty("status", "OFF"); push(pkid, "offline", null, null) }
    @Synchronized fun forceLogout(pkid: Long) { user(pkid)!!.addProperty("sessionId", hex()); push(pkid, "forcelogout", null, "You were logged out") }

    @Synchronized fun promote(title: String, msg: String, img: String? = null, link: String? = null, pkid: Long? = null) =
        (if (pkid == null) users.map { it["pkid"].asLong } else listOf(pkid)).forEach {
            send(it, obj("type" to "promotion", "title" to title, "msg" to msg, "alert" to msg, "img" to img, "imgFileName" to img?.substringAfterLast('/'), "link" to link, "pushId" to hex()))
        }

    /** Any push JSON to a merchant (socket `pushMessage` when connected; always recorded). */
    @Synchronized fun send(pkid: Long, push: JsonObject) {
        pushes.add(obj("to" to pkid, "push" to push))
        io.clients().filter { it.pkid == pkid.toString() }.forEach { io.emit(it, "pushMessage", push) { _ -> push.addProperty("acked", true) } }
        log("push to $pkid: $push")
    }

    @Synchronized fun customerWrites(orderId: String, body: String, media: String = "0") = otherWrites(orderId, order(orderId)!!["userPkid"].asString, str(order(orderId)!!["userName"]), body, media)
    @Synchronized fun captainWrites(orderId: String, body: String, media: String = "0") = otherWrites(orderId, order(orderId)!!["driverPkid"].asString, str(order(orderId)!!["driverName"]), body, media)
    /** Typing from the customer or captain of an order (or support with orderId null) reaches the merchant's joined sockets. */
    @Synchronized fun typing(pkid: Long, orderId: String?, typing: Boolean) =
        io.clients().filter { it.pkid == pkid.toString() && (orderId == null || conversations.any { c -> str(c["orderId"]) == orderId && str(c["_id"]) in it.rooms }) }
            .forEach { io.emit(it, if (typing) "startTyping" else "stopTyping") }
    @Synchronized fun chatMessages(orderId: String, otherPkid: String): List<JsonObject> = conversation(orderId, otherPkid)?.get("messages")?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

    @Synchronized fun supportWrites(pkid: Long, body: String, media: String = "0"): JsonObject {
        val conv = supportChat(pkid)
        val m = message(conv, "support", "Support", pkid.toString(), body, media)
        val joined = io.clients().filter { it.pkid == pkid.toString() && str(conv["_id"]) in it.rooms }
        joined.forEach { io.emit(it, "messageSupport", null, m) }
        if (joined.isEmpty()) send(pkid, obj("type" to "livechat", "alert" to body, "pushId" to hex()))
        return m
    }
    @Synchronized fun supportMessages(pkid: Long): List<JsonObject> = supportChat(pkid)["messages"].asJsonArray.map { it.asJsonObject }

    // ---------------------------------------------------------------- HTTP

    private fun serve(ex: HttpExchange) {
        try {
            if (ex.requestURI.path.startsWith("/socket.io")) return io.handle(ex)
            val r = Req(ex.requestMethod, ex.requestURI.path.let { p -> if (p.contains("/api/")) p.substring(p.indexOf("/api/")) else p },
                SocketIo.query(ex.requestURI.rawQuery), ex.requestHeaders.entries.associate { it.key.lowercase(Locale.ROOT) to it.value.first() }, ex.requestBody.readBytes())
            if (r.path == downPath) return write(ex, 502, "Bad Gateway".toByteArray(), "text/plain")
            val type = r.headers["content-type"] ?: ""
            synchronized(this) {
                if (type.startsWith("multipart/")) multipart(r, type.substringAfter("boundary=").trim('"'))
                if (type.startsWith("application/x-www-form-urlencoded")) r.fields.putAll(SocketIo.query(String(r.body, Charsets.UTF_8)))
            }
            val res: Any? = try {
                synchronized(this) { route(r) }
            } catch (e: Fail) {
                log("${r.method} ${r.path} -> ${e.http} ${e.code}")
                return write(ex, e.http, obj("errorCode" to e.code, "status" to "error", "reason" to e.code, "clientMessage" to e.message).toString().toByteArray(), "application/json")
            }
            log("${r.method} ${ex.requestURI}"); synchronized(this) { requests.add("${r.method} ${ex.requestURI}") }
            // Downloads get their type from the path's ending here (.mp4 as audio/mp4, .png,
            // anything else image/jpeg), whereas S3 answers with the Content-Type stored with the
            // object at upload.
            when (res) {
                null -> write(ex, 404, obj("errorCode" to "404", "status" to "error", "reason" to "404", "clientMessage" to "not found").toString().toByteArray(), "application/json")
                is ByteArray -> write(ex, 200, res, if (r.path.endsWith(".mp4")) "audio/mp4" else if (r.path.endsWith(".png")) "image/png" else "image/jpeg")
                is String -> write(ex, 200, res.toByteArray(), "text/plain")
                else -> write(ex, 200, res.toString().toByteArray(), "application/json; charset=utf-8")
            }
        } catch (e: Exception) {
            log("failed: $e"); e.printStackTrace()
            try { write(ex, 500, "{\"errorCode\":\"500\",\"status\":\"error\",\"reason\":\"500\"}".toByteArray(), "application/json") } catch (ignored: Exception) {}
        }
    }

    private fun write(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(r: Req): Any? {
        val m = r.method
        fun at(re: String): List<String>? = Regex(re).matchEntire(r.path)?.groupValues
        fun q(k: String) = r.query[k]
        at("/api/v1/appversion/(\\w+)")?.let { return ok(obj("_id" to "v-${it[1]}", "appcode" to it[1], "vercode" to vercode, "vercodeOptional" to vercodeOptional, "appname" to "Merchant", "updated_date" to now(), "due_days" to "0")) }
        if (m == "POST" && r.path == "/api/v1/sms/sendotp") {
            val to = digits(str(r.json["to"]) ?: "").removePrefix("00")
            if (to.length < 6) throw Fail(400, "4001", "bad number")
            otps[to] = String.format("%04d", rnd.nextInt(10000)); log("OTP for $to: ${otps[to]}")
            return ok("OTP sent")
        }
        if (m == "POST" && r.path == "/api/v1/verifyotp") return verifyOtp(r)
        if (m == "POST" && r.path == "/api/v1/user/createnewuser") {
            val key = digits(r.f("countryCode") ?: "") + digits(r.f("mobile") ?: "")
            if (r.f("name").isNullOrBlank() || digits(r.f("mobile") ?: "").length < 6) throw Fail(400, "4001", "name and mobile are required")
            if (userByPhone(key) != null) throw Fail(400, "1003", "already registered")
            val pkid = newUser(r.f("countryCode")!!, r.f("mobile")!!, r.f("name")!!, r.f("iban") ?: "")
            user(pkid)!!.add("documents", arr(*r.files.map { it.second }.toTypedArray()))
            deposits[pkid] = Pair(amount(), amount()); log("deposit amounts for $key: ${deposits[pkid]}")
            return ok(obj("pkid" to pkid))
        }
        at("/api/v1/city/provinces/(.*)")?.let { return ok(arr(obj("cities" to arr(*(cities[digits(it[1])] ?: emptyList()).toTypedArray())))) }
        if (r.path == "/api/v1/bank/" || r.path == "/api/v1/bank") return ok(arr(*banks.toTypedArray()))
        if (m == "POST" && r.path == "/api/v1/user/verifydepositamount") {
            val u = userByPhone(digits(str(r.json["countryCode"]) ?: "") + digits(str(r.json["mobile"]) ?: "")) ?: return svc("1001")
            val d = deposits[u["pkid"].asLong] ?: return svc("1008")
            val a1 = str(r.json["amount1"])?.toDoubleOrNull(); val a2 = str(r.json["amount2"])?.toDoubleOrNull()
            if (a1 == null || a2 == null || Math.abs(a1 - d.first.toDouble()) > 0.001 || Math.abs(a2 - d.second.toDouble()) > 0.001) return svc("1007")
            u.addProperty("isActivated", true); u.addProperty("deviceId", str(r.json["deviceId"]))
            newSession(u); return ok(u)
        }
        at("/api/v1/user/uploaddocs/(\\d+)")?.let {
            val u = user(it[1].toLong()) ?: throw Fail(404, "1001", "no user")
            if (r.files.isEmpty()) throw Fail(400, "4001", "no document")
            r.files.forEach { f -> u["documents"]?.asJsonArray?.add(f.second) ?: u.add("documents", arr(f.second)) }
            return ok(true)
        }
        if (m == "POST" && r.path == "/api/store/validatestorecode") return ok(!stores.containsKey(r.f("code") ?: ""))
        if (r.path == "/api/v2/categories/merchant") return ok(arr(*categories.toTypedArray()))
        if (m == "POST" && r.path == "/api/restaurant/create") return createStore(r)
        at("/api/v2/restaurants/([^/]+)")?.let { return stores[it[1]] }
        at("/api/restaurant/([^/]+)")?.let { return updateStore(stores[it[1]] ?: throw Fail(404, "3002", "no store"), r) }
        at("/api/v2/users/(\\d+)/merchantProfile")?.let { return merchantProfile(it[1].toLong()) }
        at("/api/v1/user/edit/(\\d+)")?.let {
            val u = user(it[1].toLong()) ?: throw Fail(404, "1001", "no user")
            val s = r.f("status"); if (s != "ON" && s != "OFF") throw Fail(400, "4001", "status is ON or OFF")
            u.addProperty("status", s); return ok(obj("status" to s))
        }
        if (r.path == "/api/v3/orders" && m == "GET") {
            val u = auth(r); expireDue()
            val mine = orders.filter { it["merchantPkid"].asLong == u["pkid"].asLong }.sortedByDescending { str(it["createdAt"]) }
            val st = q("orderStatus")
            val list = if (st == null) mine.filter { str(it["orderStatus"]) in listOf("DACC", "CONF") } else mine.filter { str(it["orderStatus"]) == st }
            return ok(arr(*page(list, q("page"), q("count")).toTypedArray()))
        }
        if (r.path == "/api/v3/orders" && m == "POST") {
            val u = auth(r); expireDue()
            val o = order(r.f("orderId") ?: "")?.takeIf { it["merchantPkid"].asLong == u["pkid"].asLong } ?: throw Fail(404, "2001", "no order")
            if (str(o["orderStatus"]) != "DACC") throw Fail(400, "2002", "order is no longer new")
            if (r.f("isAccept") == "1") { o.addProperty("orderStatus", "CONF"); o.addProperty("productStatus", "ACC") } else { o.addProperty("orderStatus", "CAN"); o.addProperty("productStatus", "REJ") }
            touch(o); return ok(o)
        }
        at("/api/v3/orders/([^/]+)")?.let { auth(r); expireDue(); return order(it[1]) }
        if (r.path == "/api/v2/foods" && m == "GET") {
            val deleted = q("isDeleted")?.toBoolean() ?: false
            return if (q("type") == "private")
                obj("data" to arr(*page(collections.filter { str(it["storeCode"]) == q("storeCode") && it["isDeleted"].asBoolean == deleted }, q("page"), q("count")).map { collectionOut(it) }.toTypedArray()))
            else obj("data" to arr(*page(products.filter { str(it["storeCode"]) == q("storeCode") && it["isDeleted"].asBoolean == deleted }, q("page"), q("count")).toTypedArray()))
        }
        if (m == "POST" && r.path == "/api/v3/foods") return createProduct(auth(r), r)
        if (m == "POST" && r.path == "/api/v3/foods/private") return createCollection(auth(r), r)
        at("/api/v2/foods/([^/]+)/([^/]+)/private")?.let {
            auth(r); val c = collections.firstOrNull { c -> str(c["_id"]) == it[2] } ?: throw Fail(404, "2101", "no collection")
            collectionFields(c, r); return ok(privateData(c))
        }
        at("/api/v2/foods/([^/]+)/([^/]+)")?.let {
            auth(r); val p = findProduct(it[2])?.takeIf { p -> str(p["storeCode"]) == it[1] } ?: throw Fail(404, "2101", "no product")
            productFields(p, r); return ok(p)
        }
        at("/api/v2/foods/([^/]+)")?.let {
            if (q("type") == "private") (collections.firstOrNull { c -> str(c["_id"]) == it[1] } ?: throw Fail(404, "2101", "no collection")).addProperty("isDeleted", true)
            else (findProduct(it[1]) ?: throw Fail(404, "2101", "no product")).addProperty("isDeleted", r.f("isDeleted")?.toBoolean() ?: true)
            return ok(true)
        }
        if (m == "POST" && r.path == "/api/v1/user/myprofile") {
            if (r.headers["sessionid"] != null) auth(r)
            val u = user(r.f("pkid")?.toLongOrNull() ?: -1) ?: throw Fail(404, "1001", "no user")
            val email = r.f("email")
            if (!email.isNullOrBlank() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "4002", "bad email")
            r.f("name")?.takeIf { it.isNotBlank() }?.let { u.addProperty("name", it) }
            email?.takeIf { it.isNotBlank() }?.let { u.addProperty("email", it) }
            r.f("notifySms")?.let { u.addProperty("notifySms", it.toBoolean()) }
            r.f("notifyEmail")?.let { u.addProperty("notifyEmail", it.toBoolean()) }
            return ok(obj("name" to str(u["name"]), "email" to (str(u["email"]) ?: ""), "notifySms" to u["notifySms"], "notifyEmail" to u["notifyEmail"]))
        }
        at("/api/v3/rates/(\\w+)")?.let { auth(r); return priceCard }
        at("/api/v3/users/(\\d+)/wallet")?.let {
            val u = auth(r); val pkid = it[1].toLong()
            if (pkid != u["pkid"].asLong) throw Fail(403, "4030", "not your wallet")
            return obj("_id" to "w$pkid", "pkid" to pkid, "createdAt" to str(u["createdAt"]), "updatedAt" to now(), "name" to str(u["name"]), "type" to "MERCHANT",
                "wallet" to obj("balance" to balance(pkid), "walletUpdatedAt" to now()), "transactions" to arr(*transactions.filter { t -> t["userId"].asLong == pkid }.map { t -> t["ID"].asLong }.toTypedArray()),
                "bankDetails" to obj("note" to null, "isVerified" to (u["isActivated"]?.asBoolean ?: false), "holderName" to str(u["name"]), "iban" to str(u["iban"]), "name" to null, "branchName" to null))
        }
        at("/api/v3/users/(\\d+)")?.let {
            if (m != "PATCH") return null
            val u = user(it[1].toLong()) ?: throw Fail(404, "1001", "no user")
            u.addProperty("oneSignalId", str(r.json["oneSignalId"])); return ok(true)
        }
        at("/api/transaction/walletinfo/(\\d+)")?.let {
            val pkid = auth(r)["pkid"].asLong
            if (pkid != it[1].toLong()) throw Fail(403, "4030", "not your wallet")
            return ok(obj("history" to arr(*transactions.filter { t -> t["userId"].asLong == pkid }.reversed().toTypedArray()), "curwaltbal" to balance(pkid)))
        }
        if (r.path == "/api/v1/purpose") return ok(arr(*purposes.toTypedArray()))
        if (m == "POST" && r.path == "/api/v3/payforts/sdkToken") {
            val u = auth(r)
            val amount = str(r.json["amount"])?.toDoubleOrNull()
            if (amount == null || amount < 1) throw Fail(400, "4001", "bad amount")
            val p = obj("userId" to u["pkid"].asLong, "sdkToken" to hex(), "merchantReference" to "MR${++seq}", "customerEmail" to (str(u["email"]) ?: "${u["pkid"]}@merchant.example"),
                "deviceId" to str(r.json["deviceId"]), "language" to str(r.json["language"]), "command" to str(r.json["command"]), "amount" to amount, "purposeId" to r.json["purposeId"], "status" to "pending")
            payments.add(p); return ok(p)
        }
        at("/api/v3/voucher/([^/]+)/apply")?.let {
            val pkid = auth(r)["pkid"].asLong
            val v = vouchers[it[1]] ?: throw Fail(400, "5557", "voucher not found")
            if (v.has("appliedBy")) throw Fail(400, "5558", "voucher already applied")
            if (v["disabled"].asBoolean) throw Fail(400, "5559", "voucher disabled")
            if (v["expired"].asBoolean) throw Fail(400, "5560", "voucher expired")
            v.addProperty("appliedBy", pkid); walletCredit(pkid, num(v["amount"]), 2)
            return ok(obj("balance" to balance(pkid)))
        }
        if (m == "POST" && r.path == "/api/v1/payment/bankreceipt") {
            val j = r.json
            if (str(j["docId"]).isNullOrBlank() || str(j["amount"])?.toDoubleOrNull() == null || str(j["bank"]).isNullOrBlank()) throw Fail(400, "4001", "receipt needs bank, amount and document")
            if (files[str(j["docId"])!!] == null) log("receipt document ${str(j["docId"])} was not uploaded")
            receipts.add(j); return j
        }
        if (r.path == "/api/v3/like4card/pos/location") {
            val lat = q("lat")?.toDoubleOrNull(); val lon = q("lon")?.toDoubleOrNull(); val radius = q("radius")?.toDoubleOrNull()
            return arr(*pointsOfSale.filter { lat == null || lon == null || radius == null || distanceKm(lat, lon, num(it["lat"]), num(it["lon"])) * 1000 <= radius }.toTypedArray())
        }
        if (m == "POST" && r.path == "/api/v1/logout") {
            val u = user(r.f("pkid")?.toLongOrNull() ?: -1)
            if (u == null || str(u["sessionId"]) == null || str(u["sessionId"]) != r.f("sessionId")) throw Fail(401, "4004", "session expired")
            u.add("sessionId", JsonNull.INSTANCE); return ok(true)
        }
        at("/api/v1/customer/(\\w+)/device")?.let {
            val u = auth(r)
            if (it[1] != u["pkid"].asString) throw Fail(403, "4030", "not your device")
            u.addProperty("deviceId", r.f("deviceId")); return ok(true)
        }
        // Any body is recorded and answered ok here, whereas Slack's incoming webhook rejects a
        // malformed payload with a 400 error.
        if (m == "POST" && r.path.startsWith("/services/")) { slackPosts.add(String(r.body, Charsets.UTF_8)); return "ok" }
        if (m == "PUT") {
            // A refusal here is an HTTP 503 with a JSON error body, whereas S3 sends its errors as
            // XML, and an S3 that cannot be reached gives no HTTP answer at all.
            if (refuseUploads) throw Fail(503, "503", "upload refused")
            // Only the last path segment becomes the key, so same-named files under different
            // buckets or folders overwrite each other; S3 keys objects by their full path. The
            // reply is this server's JSON success wrapper, whereas S3 answers a PUT with an empty
            // body.
            val key = URLDecoder.decode(r.path.substringAfterLast('/'), "UTF-8")
            files[key] = r.body; log("stored upload ${r.path} (${r.body.size} bytes)"); return ok(key)
        }
        // A missing key falls through to this server's 404 JSON answer, whereas S3 answers with an
        // XML error.
        if (m == "GET") return files[URLDecoder.decode(r.path.substringAfterLast('/'), "UTF-8")]
        return null
    }

    private fun verifyOtp(r: Req): Any {
        val j = r.json
        val key = digits(str(j["countryCode"]) ?: "") + digits(str(j["mobile"]) ?: "")
        val u = userByPhone(key)
        if (str(j["otp"]) == null && j["forceUpdate"]?.asInt == 1) { // re-registration after an update, on the session
            if (u == null || auth(r) !== u) throw Fail(401, "4004", "session expired")
            deviceIds(u, j); return ok(u)
        }
        if (otps[key] == null || otps[key] != str(j["otp"])) return svc("1002")
        otps.remove(key)
        if (u == null) return svc("1001")
        if (u["isActivated"]?.asBoolean != true) return svc("1006")
        deviceIds(u, j); newSession(u); return ok(u)
    }

    private fun createStore(r: Req): Any {
        val code = r.f("_id")?.trim() ?: ""
        val owner = user(r.f("ownerId")?.toLongOrNull() ?: -1) ?: throw Fail(404, "1001", "no owner")
        if (code.isEmpty() || r.f("name").isNullOrBlank()) throw Fail(400, "4001", "store code and name are required")
        if (stores.containsKey(code)) throw Fail(400, "3001", "store code taken")
        val s = obj("_id" to code, "storeId" to ++seq, "address" to r.f("address"), "ownerId" to owner["pkid"].asLong,
            "contactCountryCode" to r.f("contactCountryCode"), "contactNumber" to r.f("contactNumber"), "type" to (r.f("type") ?: "Store"), "status" to "ON",
            "isClosed" to false, "deliveryFree" to 0.0, "maxOrderCount" to 0, "isFranchise" to false, "deliveryCost" to null,
            "isActive" to (r.f("isActive") == "1" || r.f("isActive") == "true"), "storeLoc" to obj("type" to "Point", "coordinates" to JsonArray()))
        stores[code] = s
        updateStore(s, r)
        owner.add("restaurantCode", obj("_id" to code))
        return obj("_id" to code, "storeId" to s["storeId"], "contactCountryCode" to str(s["contactCountryCode"]), "contactNumber" to str(s["contactNumber"]), "name" to str(s["name"]),
            "restaurantCategory" to str(s["restaurantCategory"]?.asJsonObject?.get("_id")), "storeLogo" to str(s["logo"]), "storeWallpaper" to str(s["picture"]))
    }

    private fun updateStore(s: JsonObject, r: Req): JsonObject {
        r.f("name")?.let { s.addProperty("name", it) }
        r.f("arName")?.let { s.addProperty("arName", it) }
        r.f("fixedDeliveryCost")?.let { s.addProperty("fixedDeliveryCost", it.toDoubleOrNull() ?: throw Fail(400, "4001", "bad delivery cost")) }
        r.f("vat")?.let { s.add("vat", parse(it)) }
        // Each day's times are kept as received (wall clock) and answered in this server's own timestamp form.
        r.f("weekDays")?.let { s.add("weekDays", parse(it).apply { asJsonObject.entrySet().forEach { (_, d) ->
            for (k in listOf("openAt", "closeAt")) str(d.asJsonObject[k])?.let { t -> d.asJsonObject.addProperty(k, stamp(t)) } } }) }
        r.f("restaurantCategory")?.let { id -> s.add("restaurantCategory", categories.firstOrNull { str(it["_id"]) == id } ?: obj("_id" to id)) }
        r.f("storeLoc.coordinates")?.let { s.add("storeLoc", obj("type" to "Point", "coordinates" to parse(it))) }
        r.files.forEach { (name, key) -> if (name == "logo" || name == "picture") s.addProperty(name, key) }
        return s.deepCopy().apply { add("storeLocation", s["storeLoc"].asJsonObject["coordinates"]) }
    }

    private fun createProduct(u: JsonObject, r: Req): Any {
        val store = stores[r.f("storeCode") ?: ""]?.takeIf { it["ownerId"].asLong == u["pkid"].asLong } ?: throw Fail(404, "3002", "no store of yours")
        if (r.f("name").isNullOrBlank() || r.f("baseCost")?.toDoubleOrNull() == null) throw Fail(400, "4001", "name and price are required")
        val n = ++seq
        val p = obj("_id" to hex(), "productId" to n.toString(), "code" to "P$n", "sortedIndex" to n.toString(), "storeCode" to str(store["_id"]), "ownerId" to u["pkid"].asString,
            "url" to "https://merchant.example/store/${store["_id"].asString}/P$n", "category" to "", "isDeleted" to false, "createdAt" to now(), "pictures" to JsonArray(), "options" to JsonArray(),
            "vatPercentage" to (store["vat"]?.takeIf { it.isJsonObject }?.asJsonObject?.get("percent")?.asInt ?: 0), "isVerified" to (r.f("isVerified") == "true"), "name" to "", "cost" to 0.0, "baseCost" to "0",
            "count" to 0, "maxQuantity" to 0, "isAvailable" to true, "isDeliveryPaid" to false)
        productFields(p, r)
        products.add(p)
        return ok(p)
    }

    private fun productFields(p: JsonObject, r: Req) {
        for (k in listOf("name", "arName", "prodDescription", "arProdDescription", "payType")) r.f(k)?.let { p.addProperty(k, it) }
        r.f("restaurantCategory")?.let { p.addProperty("category", it) }
        r.f("baseCost")?.let { p.addProperty("baseCost", it); p.addProperty("cost", it.toDoubleOrNull() ?: throw Fail(400, "4001", "bad price")) }
        for (k in listOf("count", "maxQuantity")) r.f(k)?.let { p.addProperty(k, it.toIntOrNull() ?: throw Fail(400, "4001", "bad $k")) }
        for (k in listOf("isAvailable", "isDeliveryPaid")) r.f(k)?.let { p.addProperty(k, it.toBoolean()) }
        r.f("options")?.let { o ->
            val opts = parse(o).asJsonArray
            for (e in opts) {
                val opt = e.asJsonObject
                val id = str(opt["optionId"]) ?: str(opt["_id"]) ?: hex()
                opt.addProperty("_id", id); opt.addProperty("optionId", id)
                for (v in opt["values"]?.asJsonArray ?: JsonArray()) {
                    val value = v.asJsonObject; val vid = str(value["valueId"]) ?: str(value["_id"]) ?: hex()
                    value.addProperty("_id", vid); value.addProperty("valueId", vid)
                    if (value["price"] == null || value["price"].isJsonNull) value.addProperty("price", num(value["basePrice"]))
                }
            }
            p.add("options", opts)
        }
        r.files.firstOrNull()?.let { p.add("pictures", arr(it.second)) }
        p.addProperty("updatedAt", now())
    }

    private fun createCollection(u: JsonObject, r: Req): Any {
        val store = stores[r.f("storeCode") ?: ""]?.takeIf { it["ownerId"].asLong == u["pkid"].asLong } ?: throw Fail(404, "3002", "no store of yours")
        val id = hex()
        val c = obj("_id" to id, "storeCode" to str(store["_id"]), "ownerId" to u["pkid"].asLong, "isDeleted" to false, "linkType" to (r.f("linkType") ?: "private"),
            "url" to "https://merchant.example/store/${store["_id"].asString}/c/$id", "createdAt" to now())
        collectionFields(c, r)
        if (str(c["name"]).isNullOrBlank() || c["items"] == null || c["items"].asJsonArray.size() == 0) throw Fail(400, "4001", "name and products are required")
        collections.add(c)
        return ok(privateData(c))
    }

    private fun collectionFields(c: JsonObject, r: Req) {
        for (k in listOf("name", "prodDescription", "payType", "validity")) r.f(k)?.let { c.addProperty(k, it) }
        r.f("baseCost")?.let { c.addProperty("cost", it.toDoubleOrNull() ?: throw Fail(400, "4001", "bad price")) }
        for (k in listOf("isAvailable", "isDeliveryPaid", "paymentStatus")) r.f(k)?.let { c.addProperty(k, it.toBoolean()) }
        r.f("products")?.let { ps ->
            val items = parse(ps).asJsonArray
            items.forEach { i -> val io = i.asJsonObject; if (findProduct(str(io["productId"]) ?: str(io["code"]) ?: "") == null) throw Fail(400, "2101", "no product ${io["productId"]}") }
            c.add("items", items)
        }
    }

    private fun privateData(c: JsonObject) = obj("_id" to str(c["_id"]), "url" to str(c["url"]), "products" to arr(*c["items"].asJsonArray.map { i ->
        val io = i.asJsonObject; val p = findProduct(str(io["productId"]) ?: str(io["code"]) ?: "")
        obj("code" to str(p?.get("code")), "url" to str(p?.get("url")), "quantity" to str(io["quantity"]), "productId" to str(io["productId"]))
    }.toTypedArray()))

    private fun collectionOut(c: JsonObject): JsonObject {
        val out = c.deepCopy(); out.remove("items")
        val ps = c["items"].asJsonArray.mapNotNull { i -> findProduct(str(i.asJsonObject["productId"]) ?: str(i.asJsonObject["code"]) ?: "")?.let { p -> Pair(i.asJsonObject, p) } }
        out.add("product", arr(*ps.map { it.second }.toTypedArray()))
        out.add("products", arr(*ps.map { (i, p) -> p.deepCopy().apply { addProperty("quantity", i["quantity"]?.asInt ?: 1); i["options"]?.let { o -> add("selectedOptions", o) } } }.toTypedArray()))
        return out
    }

    private fun merchantProfile(pkid: Long): JsonObject {
        val mine = orders.filter { it["merchantPkid"].asLong == pkid }
        val fin = mine.filter { str(it["orderStatus"]) == "FIN" }
        val week = 7 * 24 * 3600 * 1000L
        fun inWeek(o: JsonObject, back: Int) = (nowMs() - parseTime(str(o["updatedAt"])!!)).let { it >= back * week && it < (back + 1) * week }
        val cost = { o: JsonObject -> num(o["products"].asJsonObject["totalCost"]) }
        return obj("wallet" to obj("balance" to balance(pkid)), "totalReceivedOrders" to mine.size,
            "thisWeekStats" to obj("ordercount" to fin.count { inWeek(it, 0) }, "totalCost" to fin.filter { inWeek(it, 0) }.sumOf(cost)),
            "previousWeekStats" to obj("totalCost" to fin.filter { inWeek(it, 1) }.sumOf(cost)), "lastOrderCost" to (fin.maxByOrNull { str(it["updatedAt"])!! }?.let(cost) ?: 0.0))
    }

    // ---------------------------------------------------------------- socket events

    private fun connectionConfig(c: IoClient): JsonElement? {
        val u = user(c.pkid?.toLongOrNull() ?: return null) ?: return null
        if (str(u["sessionId"]) == null || str(u["sessionId"]) != c.query["sessionId"]) return null
        return obj("options" to obj("log" to socketLog), "user" to obj("pkid" to u["pkid"].asLong, "name" to str(u["name"]), "status" to str(u["status"])))
    }

    private fun socketEvent(c: IoClient, event: String, a: JsonArray, ack: ((List<JsonElement?>) -> Unit)?) {
        log("socket ${c.pkid} <- $event $a")
        val me = c.pkid ?: return
        when (event) {
            "lastSeen" -> { user(me.toLong())?.addProperty("lastSeen", now()); ack?.invoke(listOf(prim("Acknowledgement"))) }
            "join" -> {
                val order = order(str(a[0]) ?: "")
                val other = str(a[1]) ?: ""
                if (order == null || order["merchantPkid"].asString != me || (other != str(order["userPkid"]) && other != str(order["driverPkid"])))
                    return ack?.invoke(listOf(obj("errorCode" to "6001", "status" to "error", "reason" to "6001"), null, null)) ?: Unit
                val conv = conversation(str(order["_id"])!!, other) ?: obj("_id" to hex(), "orderId" to str(order["_id"]), "merchantPkid" to me, "otherPkid" to other, "messages" to JsonArray()).also { conversations.add(it) }
                c.rooms.add(str(conv["_id"])!!)
                ack?.invoke(listOf(null, lastPage(conv["messages"].asJsonArray, null, false), obj("_id" to str(conv["_id"]), "orderId" to str(conv["orderId"]), "members" to arr(me, other))))
            }
            "newMessage", "messageSupportTwo" -> {
                val msg = a[if (event == "newMessage") 1 else 0].asJsonObject
                val conv = if (event == "newMessage") conversations.firstOrNull { str(it["_id"]) == str(a[0]) && str(it["merchantPkid"]) == me } else supportChat(me.toLong())
                val closed = event == "newMessage" && conv != null && str(order(str(conv["orderId"])!!)?.get("orderStatus")) in setOf("FIN", "CAN")
                if (conv == null || closed || str(msg["body"]).isNullOrEmpty()) return ack?.invoke(listOf(obj("errorCode" to "6002", "status" to "error", "reason" to "6002"), null)) ?: Unit
                ack?.invoke(listOf(null, message(conv, me, str(msg["fromName"]), str(conv["otherPkid"])!!, str(msg["body"])!!, str(msg["media"]) ?: "0")))
            }
            "joinSupport" -> {
                if (str(a[0]) != me) return ack?.invoke(listOf(obj("errorCode" to "6001", "status" to "error", "reason" to "6001"), null)) ?: Unit
                val conv = supportChat(me.toLong()); c.rooms.add(str(conv["_id"])!!)
                ack?.invoke(listOf(null, obj("_id" to str(conv["_id"]), "messages" to lastPage(conv["messages"].asJsonArray, null))))
            }
            "messageLoadMore" -> {
                val q = a[0].asJsonObject
                val conv = conversations.firstOrNull { str(it["_id"]) == str(q["convId"]) && str(it["merchantPkid"]) == me }
                    ?: return ack?.invoke(listOf(obj("errorCode" to "6003", "status" to "error", "reason" to "6003"), null)) ?: Unit
                ack?.invoke(listOf(null, obj("convId" to str(q["convId"]), "before" to str(q["before"]), "data" to lastPage(conv["messages"].asJsonArray, str(q["before"])))))
            }
            "leave", "leavesupport" -> c.rooms.remove(str(a[0]))
            else -> ack?.invoke(listOf(null))
        }
    }

    /** The latest [size] messages before [before]: oldest first for an order chat's join (the app reverses it), newest first elsewhere. */
    private fun lastPage(all: JsonArray, before: String?, newestFirst: Boolean = true, size: Int = 20): JsonArray {
        val page = all.map { it.asJsonObject }.filter { before == null || str(it["createdAt"])!! < before }.takeLast(size)
        return arr(*(if (newestFirst) page.reversed() else page).toTypedArray())
    }

    private fun message(conv: JsonObject, from: String, fromName: String?, to: String, body: String, media: String): JsonObject {
        val m = obj("_id" to hex(), "body" to body, "media" to media, "from" to from, "fromName" to fromName, "to" to to,
            "conversationId" to str(conv["_id"]), "orderId" to str(conv["orderId"]), "createdAt" to fmt().format(Date(maxOf(nowMs(), lastMessageMs + 1).also { lastMessageMs = it })))
        conv["messages"].asJsonArray.add(m)
        return m
    }

    private fun otherWrites(orderId: String, from: String, name: String?, body: String, media: String): JsonObject {
        val order = order(orderId)!!
        val merchant = order["merchantPkid"].asLong
        val conv = conversation(orderId, from) ?: obj("_id" to hex(), "orderId" to orderId, "merchantPkid" to merchant.toString(), "otherPkid" to from, "messages" to JsonArray()).also { conversations.add(it) }
        val m = message(conv, from, name, merchant.toString(), body, media)
        val joined = io.clients().filter { it.pkid == merchant.toString() && str(conv["_id"]) in it.rooms }
        joined.forEach { io.emit(it, "savedMessage", m) { _ -> m.addProperty("delivered", true) } }
        if (joined.isEmpty()) send(merchant, obj("type" to "chat", "orderid" to orderId, "fromid" to from.toLong(), "userPkid" to from, "alert" to "$name: ${if (media == "0") body else "attachment"}", "pushId" to hex()))
        return m
    }

    private fun conversation(orderId: String, other: String) = conversations.firstOrNull { str(it["orderId"]) == orderId && str(it["otherPkid"]) == other }
    private fun supportChat(pkid: Long) = conversations.firstOrNull { it["orderId"].isJsonNull && str(it["merchantPkid"]) == pkid.toString() }
        ?: obj("_id" to hex(), "orderId" to null, "merchantPkid" to pkid.toString(), "otherPkid" to "support", "messages" to JsonArray()).also { conversations.add(it) }

    // ---------------------------------------------------------------- helpers

    private val customers = HashMap<String, Long>()

    private fun newUser(countryCode: String, mobile: String, name: String, iban: String): Long {
        val pkid = ++seq
        users.add(obj("pkid" to pkid, "token" to hex(), "mobile" to mobile, "countryCode" to "+" + digits(countryCode), "name" to name, "username" to name, "email" to null, "iban" to iban,
            "isActivated" to false, "isQualified" to true, "isRequested" to true, "notifySms" to true, "notifyEmail" to false, "lang" to "en", "status" to "ON", "sessionId" to null, "createdAt" to now()))
        return pkid
    }

    private fun newSession(u: JsonObject): String = hex().also { u.addProperty("sessionId", it); log("session for ${u["pkid"]}: $it") }
    private fun deviceIds(u: JsonObject, j: JsonObject) { str(j["deviceId"])?.let { u.addProperty("deviceId", it) }; str(j["oneSignalId"])?.let { u.addProperty("oneSignalId", it) } }
    private fun userByPhone(key: String) = users.firstOrNull { key.isNotEmpty() && (digits(str(it["countryCode"])!!) + digits(str(it["mobile"])!!)).endsWith(key) }

    /** The user whose `pkid` and `sessionId` headers match a live session, else the app's session-expired error. */
    private fun auth(r: Req): JsonObject {
        val u = user(r.headers["pkid"]?.toLongOrNull() ?: throw Fail(401, "4004", "no session"))
        if (u == null || str(u["sessionId"]) == null || str(u["sessionId"]) != r.headers["sessionid"]) throw Fail(401, "4004", "session expired")
        return u
    }

    private fun findProduct(key: String) = products.firstOrNull { key in listOf(str(it["_id"]), str(it["code"]), str(it["productId"])) }

    private fun push(pkid: Long, type: String, orderId: String?, alert: String?, from: Long? = null) =
        send(pkid, obj("type" to type, "orderid" to orderId, "alert" to alert, "pushId" to hex(), "userPkid" to from?.toString(), "badge" to "1", "sound" to "default", "contentavailable" to "1"))

    private fun orderPush(orderId: String, type: String, alert: String) { val o = order(orderId)!!; touch(o); push(o["merchantPkid"].asLong, type, orderId, alert) }
    private fun setStatus(orderId: String, status: String, productStatus: String, type: String, alert: String) {
        val o = order(orderId)!!; o.addProperty("orderStatus", status); o.addProperty("productStatus", productStatus); orderPush(orderId, type, alert)
    }

    private fun expireDue() = orders.filter { str(it["orderStatus"]) == "DACC" && parseTime(str(it["confirmedAt"])!!) + it["timer"].asJsonObject["ctimer"].asLong * 1000 <= nowMs() }
        .forEach { setStatus(str(it["_id"])!!, "CAN", "EXP", "order_expired", "Order expired") }

    private fun touch(o: JsonObject) = o.addProperty("updatedAt", now())
    private fun page(list: List<JsonObject>, page: String?, count: String?): List<JsonObject> {
        val n = count?.toIntOrNull() ?: 20; val p = maxOf(1, page?.toIntOrNull() ?: 1)
        return list.drop((p - 1) * n).take(n)
    }

    private fun multipart(r: Req, boundary: String) {
        val b = r.body; val sep = "--$boundary".toByteArray()
        var i = find(b, sep, 0)
        while (i >= 0) {
            val start = i + sep.size + 2
            if (start > b.size || b[i + sep.size] == '-'.code.toByte()) break
            val next = find(b, sep, start); if (next < 0) break
            val headEnd = find(b, "\r\n\r\n".toByteArray(), start)
            val head = String(b, start, headEnd - start, Charsets.UTF_8)
            val data = b.copyOfRange(headEnd + 4, next - 2)
            val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename == null) r.fields[name] = String(data, Charsets.UTF_8)
            else { val key = "UP_${++seq}_" + filename.replace(Regex("[^A-Za-z0-9._-]"), "_"); files[key] = data; r.files.add(Pair(name, key)) }
            i = next
        }
    }

    private fun find(b: ByteArray, s: ByteArray, from: Int): Int {
        outer@ for (i in from..b.size - s.size) { for (j in s.indices) if (b[i + j] != s[j]) continue@outer; return i }
        return -1
    }

    private fun ok(data: Any?) = obj("status" to "success", "data" to data)
    private fun svc(reason: String) = obj("status" to "error", "reason" to reason, "data" to null)
    private fun parse(s: String): JsonElement = try { JsonParser().parse(s) } catch (e: Exception) { throw Fail(400, "4001", "bad JSON") }
    private fun num(e: JsonElement?) = if (e == null || e.isJsonNull) 0.0 else e.asString.toDoubleOrNull() ?: 0.0
    private fun digits(s: String) = s.filter { it.isDigit() }
    private fun hex() = (1..24).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
    private fun amount() = String.format(Locale.ROOT, "%.2f", (10 + rnd.nextInt(990)) / 100.0)
    private fun nowMs() = System.currentTimeMillis() + clockOffsetMs
    private fun fmt() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun now(): String = fmt().format(Date(nowMs()))
    private fun parseTime(s: String) = fmt().parse(s).time
    private fun stamp(t: String) = try { fmt().format(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(t)) }
        catch (e: java.text.ParseException) { t }
    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val h = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
        return Math.round(6371 * 2 * Math.asin(Math.sqrt(h)) * 100) / 100.0
    }

    companion object {
        fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, if (v is JsonElement) v else prim(v)) } }
        fun arr(vararg v: Any?) = JsonArray().apply { v.forEach { add(if (it is JsonElement) it else prim(it)) } }
    }
}

/** The README's start command: `standin.server.StandInServerKt [port]`; prints the base URL, then OTPs and deposit amounts as they are made. */
fun main(args: Array<String>) {
    StandInServer(args.firstOrNull()?.toInt() ?: 0).start()
    Thread.currentThread().join()
}
