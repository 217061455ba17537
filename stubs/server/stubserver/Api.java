// Stands in for the venue-booking backend API (/api/...): every endpoint the app calls, each answer computed from
// the seeded data (data.json) and the request. Users, tokens, orders, collections, comments, feedback and repair
// reports change in memory while the server runs.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

class Api {
    interface Endpoint {
        JSONObject handle(Req r) throws Exception;
    }

    private interface Model {
        JSONObject of(JSONObject item) throws Exception;
    }

    static final String NO_DATA = "00011", LOGIN_FAILED = "00012", TOKEN_OVER = "00019", REFUSED = "00020", BOOKED = "00022";
    private static final String[] STAGES = {"待付款", "待验证", "已完成", "已退款"};
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    final JSONObject d;
    final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final long tokenTtlMillis;
    private int orderSeq;

    Api(JSONObject data) {
        d = data;
        tokenTtlMillis = 1000 * Long.getLong("stubs.tokenTtl", d.optLong("TokenTtlSeconds", 7200));
        on("/api/Venue/NingBoArea", this::filters);
        on("/api/user/login", this::login);
        on("/api/User/ReLogin", this::relogin);
        on("/api/Browser/Version", this::version);
        on("/api/Home/GetMainLst", this::mainList);
        on("/api/venue/List", this::venues);
        on("/api/Venue/SearchAllVenue", this::venues);
        on("/api/venue/search", this::suggestions);
        on("/api/Venue/Detail", this::venueDetail);
        on("/api/Venue/GetCommentLst", this::comments);
        on("/api/Venue/Collect", this::collect);
        on("/api/venue/getcollect", this::collections);
        on("/api/Venue/GetVenueBlockWorkTime", this::workTimes);
        on("/api/Order/SubmitBlock", this::submitBlock);
        on("/api/Order/SubmitOrder", this::submitOrder);
        on("/api/Pay/Payment", this::payment);
        on("/api/Order/ResultStatus", this::resultStatus);
        on("/api/order/GetOrderLst", this::orders);
        on("/api/Order/GoToPay", r -> unpaid(myOrder(r, user(r))));
        on("/api/Order/MyOrderDetail", this::orderDetail);
        on("/api/Pay/UnPayment", this::refund);
        on("/api/Order/Comment", this::rate);
        on("/api/User/HeadImg", this::headImage);
        on("/api/User/FeedBack", this::feedback);
        on("/api/user/nickname", this::nickname);
        on("/api/user/changepwd", this::changePassword);
        on("/api/Browser/SearchInstructor", this::instructors);
        on("/api/Browser/SearchActivity", this::activities);
        on("/api/Browser/SearchGuideStation", this::guideStations);
        on("/api/Venue/SearchBuilder", this::paths);
        on("/api/Venue/GetBuildRouteLib", r -> new JSONObject().put("LibLst", find("Paths", "RouteId", r.s("VenueId")).getJSONArray("Parts")));
        on("/api/Venue/RepairBuilRoute", this::repair);
    }

    private void on(String path, Endpoint e) {
        endpoints.put(path.toLowerCase(Locale.ROOT), e);
    }

    Endpoint endpoint(String lowerPath) {
        return endpoints.get(lowerPath);
    }

    // ---- data helpers

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            l.add(a.getJSONObject(i));
        }
        return l;
    }

    List<JSONObject> all(String key) throws JSONException {
        return list(d.getJSONArray(key));
    }

    /** The array under key, created empty when the data has none yet. */
    static JSONArray array(JSONObject o, String key) throws JSONException {
        if (!o.has(key)) {
            o.put(key, new JSONArray());
        }
        return o.getJSONArray(key);
    }

    JSONObject find(String key, String idKey, String id) throws JSONException {
        for (JSONObject o : all(key)) {
            if (o.optString(idKey).equals(id)) {
                return o;
            }
        }
        throw new Fail(NO_DATA, "数据不存在");
    }

    static boolean has(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** "" (and "-1" for statuses) is the "all" entry of every filter list. */
    private static boolean any(String filter) {
        return filter.isEmpty() || filter.equals("-1");
    }

    /** One page (Body PageIndex 1-based, PageSize) of items as models; 00011 when the page is empty. */
    private static JSONObject page(Req r, String key, List<JSONObject> items, Model model) throws Exception {
        int size = r.i("PageSize", 20);
        int from = (r.i("PageIndex", 1) - 1) * size;
        if (from < 0 || size <= 0 || from >= items.size()) {
            throw new Fail(NO_DATA, "没有更多数据");
        }
        JSONArray out = new JSONArray();
        for (JSONObject item : items.subList(from, Math.min(items.size(), from + size))) {
            out.put(model.of(item));
        }
        return new JSONObject().put(key, out);
    }

    String areaName(String areaId) throws JSONException {
        for (JSONObject area : all("AreaLst")) {
            for (JSONObject a : list(area.getJSONArray("Lst"))) {
                if (a.getString("AreaId").equals(areaId) && !areaId.equals(area.getString("AreaId"))) {
                    return a.getString("AreaName");
                }
            }
            if (area.getString("AreaId").equals(areaId)) {
                return area.getString("AreaName");
            }
        }
        return "";
    }

    String codeName(String listKey, String code) throws JSONException {
        for (JSONObject o : all(listKey)) {
            if (o.getString("Code").equals(code)) {
                return o.getString("Name");
            }
        }
        return "";
    }

    private static String now() {
        return LocalDateTime.now().format(MINUTE);
    }

    // ---- users and tokens

    /**
     * The user the request's token belongs to; 00019 when the token is absent, unknown or older than the TTL. Each user
     * keeps every token issued to them ("Tokens": token to issue time): a newer one from login, ReLogin or password
     * change does not cancel the older ones, which stay valid until their own TTL ends.
     */
    JSONObject user(Req r) throws JSONException {
        String token = r.header.getOrDefault("Token", "");
        for (JSONObject u : all("Users")) {
            JSONObject tokens = u.optJSONObject("Tokens");
            if (!token.isEmpty() && tokens != null && System.currentTimeMillis() - tokens.optLong(token) < tokenTtlMillis) {
                return u;
            }
        }
        throw new Fail(TOKEN_OVER, "登录已过期，请重新登录");
    }

    /** The signed-in user, or null for a request without a token (a token that is sent must be valid). */
    private JSONObject userIfAny(Req r) throws JSONException {
        return r.header.getOrDefault("Token", "").isEmpty() ? null : user(r);
    }

    JSONObject account(String account) throws JSONException {
        for (JSONObject u : all("Users")) {
            if (!account.isEmpty() && (account.equals(u.getString("Account")) || account.equals(u.getString("PhoneNumber")))) {
                return u;
            }
        }
        return null;
    }

    private String newToken(JSONObject u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject tokens = u.optJSONObject("Tokens");
        u.put("Tokens", (tokens == null ? new JSONObject() : tokens).put(token, System.currentTimeMillis()));
        return token;
    }

    private JSONObject signIn(Req r, JSONObject u) throws JSONException {
        if (u == null || !r.s("Pwd").equalsIgnoreCase(u.getString("Pwd"))) {
            throw new Fail(LOGIN_FAILED, "账号或密码错误");
        }
        JSONObject info = new JSONObject();
        for (String k : new String[] {"UserCode", "Name", "AreaId", "AreaName", "PhoneNumber", "Email", "HeadImg", "Type", "CardType"}) {
            info.put(k, k.equals("HeadImg") ? r.url(u.getString(k)) : u.getString(k));
        }
        return new JSONObject().put("UserInfo", info).put("Token", newToken(u));
    }

    private JSONObject login(Req r) throws JSONException {
        return signIn(r, account(r.s("Account")));
    }

    private JSONObject relogin(Req r) throws JSONException {
        String code = r.header.getOrDefault("UserCode", "");
        for (JSONObject u : all("Users")) {
            if (u.getString("UserCode").equals(code)) {
                return signIn(r, u);
            }
        }
        throw new Fail(LOGIN_FAILED, "账号或密码错误");
    }

    private JSONObject nickname(Req r) throws JSONException {
        user(r).put("Name", r.s("Name"));
        return new JSONObject().put("RetMsg", "昵称修改成功");
    }

    /** The new token is the answer's RetMsg (PwdChangeActivity sets it as the user's token). */
    private JSONObject changePassword(Req r) throws JSONException {
        JSONObject u = user(r);
        if (!r.s("OldPwd").equalsIgnoreCase(u.getString("Pwd"))) {
            throw new Fail(LOGIN_FAILED, "原密码错误");
        }
        u.put("Pwd", r.s("NewPwd").toLowerCase(Locale.ROOT));
        return new JSONObject().put("RetMsg", newToken(u));
    }

    private JSONObject headImage(Req r) throws JSONException {
        JSONObject u = user(r);
        byte[] png = Base64.getMimeDecoder().decode(URLDecoder.decode(r.s("ImgBase64"), StandardCharsets.UTF_8));
        String path = "/img/head_" + u.getString("UserCode") + "_" + (uploads.size() + 1) + ".png";
        uploads.put(path, png);
        u.put("HeadImg", path);
        return new JSONObject().put("Url", r.url(path));
    }

    private JSONObject feedback(Req r) throws JSONException {
        JSONObject u = userIfAny(r);
        array(d, "Feedbacks").put(new JSONObject().put("UserCode", u == null ? "" : u.getString("UserCode")).put("Name", r.s("Name"))
                .put("PhoneNumber", r.s("PhoneNumber")).put("Content", r.s("Content")).put("Time", now()));
        return new JSONObject().put("RetMsg", "提交成功");
    }

    // ---- start-up lists, version, home

    private JSONObject filters(Req r) throws JSONException {
        JSONObject data = new JSONObject();
        for (String k : new String[] {"AreaLst", "RunItemLst", "SortLst", "GuideItemLst", "GradLst", "RepairStatusLst"}) {
            data.put(k, d.getJSONArray(k));
        }
        return data;
    }

    private JSONObject version(Req r) throws JSONException {
        JSONObject v = d.getJSONObject("Version");
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < v.getJSONArray("Notes").length(); i++) {
            notes.add(v.getJSONArray("Notes").getString(i));
        }
        return new JSONObject().put("VersionMsg", new JSONObject().put("Version", v.getString("Version"))
                .put("Explain", String.join("\n\r", notes)).put("Url", r.url(v.getString("Url"))));
    }

    private JSONObject mainList(Req r) throws Exception {
        List<JSONObject> recommended = new ArrayList<>();
        for (JSONObject v : all("Venues")) {
            if (v.optBoolean("Recommend")) {
                recommended.add(v);
            }
        }
        if (here(r) != null) {
            recommended.sort(Comparator.comparingDouble(v -> km(r, v)));
        }
        JSONObject out = page(r, "VenueLst", recommended, v -> venueModel(r, v));
        JSONArray adverts = new JSONArray();
        for (JSONObject a : all("Adverts")) {
            adverts.put(new JSONObject().put("Title", a.getString("Title")).put("Url", r.url(a.getString("Url")))
                    .put("ImgUrl", r.url(a.getString("ImgUrl"))));
        }
        return out.put("AdvertLst", adverts);
    }

    // ---- venues

    /** The request's position (Lat/Lng, or Latitude/Longitude on the home list), or null when unknown. */
    private static double[] here(Req r) {
        try {
            String lat = r.s("Lat").isEmpty() ? r.s("Latitude") : r.s("Lat");
            String lng = r.s("Lng").isEmpty() ? r.s("Longitude") : r.s("Lng");
            return new double[] {Double.parseDouble(lat), Double.parseDouble(lng)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double km(Req r, JSONObject place) {
        double[] p = here(r);
        if (p == null) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(p[0]), lat2 = Math.toRadians(place.optDouble("Lat"));
        double dLng = Math.toRadians(place.optDouble("Lng") - p[1]);
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String distance(Req r, JSONObject place) {
        double km = km(r, place);
        return km == Double.MAX_VALUE ? "" : km < 1 ? Math.round(km * 1000) + "m" : String.format(Locale.ROOT, "%.1fkm", km);
    }

    /** Average comment score rounded (0 without comments). */
    private static int score(JSONObject v) {
        JSONArray c = v.optJSONArray("Comments");
        if (c == null || c.length() == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < c.length(); i++) {
            sum += c.optJSONObject(i).optInt("Score");
        }
        return (int) Math.round(sum / c.length());
    }

    private static String scoreImg(int score) {
        return "/img/score" + score + ".png";
    }

    private static double lowestPrice(JSONObject v) {
        double low = Double.MAX_VALUE;
        JSONArray slots = v.optJSONArray("Slots");
        for (int i = 0; i < slots.length(); i++) {
            low = Math.min(low, slots.optJSONArray(i).optDouble(2));
        }
        return low;
    }

    /** Does the search text occur in the venue's name, address, area or sport names. */
    private boolean matches(JSONObject v, String key) throws JSONException {
        if (key.isEmpty()) {
            return true;
        }
        StringBuilder text = new StringBuilder(v.getString("Name")).append(v.getString("Address"));
        String area = v.getString("AreaId");
        text.append(areaName(area)).append(areaName(area.substring(0, 3)));
        JSONArray items = v.getJSONArray("Items");
        for (int i = 0; i < items.length(); i++) {
            text.append(codeName("RunItemLst", items.getString(i)));
        }
        return text.indexOf(key) >= 0;
    }

    private JSONObject venueModel(Req r, JSONObject v) throws JSONException {
        JSONArray labels = new JSONArray();
        for (JSONObject l : list(v.getJSONArray("Labels"))) {
            labels.put(new JSONObject().put("Type", l.getInt("Type")).put("ImgUrl", r.url("/img/label" + l.getInt("Type") + ".png"))
                    .put("Text", l.getString("Text")));
        }
        return new JSONObject().put("VenueId", v.getString("VenueId")).put("Name", v.getString("Name"))
                .put("ImgUrl", r.url(v.getString("ImgUrl"))).put("Address", v.getString("Address"))
                .put("ScoreImg", r.url(scoreImg(score(v)))).put("Distance", distance(r, v)).put("Status", v.getInt("Status"))
                .put("LabelLst", labels);
    }

    /** /api/venue/List and /api/Venue/SearchAllVenue: area (prefix of the venue's area), sport, search text, sort. */
    private JSONObject venues(Req r) throws Exception {
        String area = r.s("AreaId"), item = r.s("ItemId"), key = r.s("SearchKey");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject v : all("Venues")) {
            if ((any(area) || v.getString("AreaId").startsWith(area))
                    && (any(item) || has(v.getJSONArray("Items"), item)) && matches(v, key)) {
                hits.add(v);
            }
        }
        switch (r.s("Sort")) {
            case "1002":
                hits.sort(Comparator.comparingDouble(v -> km(r, v)));
                break;
            case "1003":
                hits.sort(Comparator.comparingInt(v -> -score(v)));
                break;
            case "1004":
                hits.sort(Comparator.comparingDouble(Api::lowestPrice));
                break;
            default:
                break;
        }
        return page(r, "VenueLst", hits, v -> venueModel(r, v));
    }

    /** Suggestions for typed text: sports, districts and venues whose name holds it, with how many venues each finds. */
    private JSONObject suggestions(Req r) throws JSONException {
        String key = r.s("SearchKey");
        Map<String, String> names = new LinkedHashMap<>();
        for (JSONObject o : all("RunItemLst")) {
            names.putIfAbsent(o.getString("Name"), o.getString("Code"));
        }
        for (JSONObject o : all("AreaLst")) {
            names.putIfAbsent(o.getString("AreaName"), o.getString("AreaId"));
        }
        for (JSONObject o : all("Venues")) {
            names.putIfAbsent(o.getString("Name"), o.getString("VenueId"));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> name : names.entrySet()) {
            int n = 0;
            for (JSONObject v : all("Venues")) {
                n += name.getKey().contains(key) && !any(name.getValue()) && matches(v, name.getKey()) ? 1 : 0;
            }
            if (n > 0) {
                out.put(new JSONObject().put("Id", name.getValue()).put("Code", name.getKey()).put("Name", name.getKey()).put("Num", n));
            }
        }
        if (out.length() == 0) {
            throw new Fail(NO_DATA, "没有相关结果");
        }
        return new JSONObject().put("ResultLst", out);
    }

    private JSONObject venueDetail(Req r) throws JSONException {
        JSONObject v = find("Venues", "VenueId", r.s("VenueId"));
        JSONObject u;
        try {
            u = userIfAny(r);
        } catch (Fail expired) {
            u = null;
        }
        JSONArray photos = new JSONArray();
        for (int i = 0; i < v.getJSONArray("Photos").length(); i++) {
            photos.put(new JSONObject().put("Url", r.url(v.getJSONArray("Photos").getString(i))));
        }
        boolean collected = u != null && has(u.getJSONArray("Collects"), v.getString("VenueId"));
        return new JSONObject().put("VenueMsg", venueModel(r, v).put("PhoneNumber", v.getString("PhoneNumber"))
                .put("TelePhone", v.getString("TelePhone")).put("Content", v.getString("Content")).put("Lat", v.getString("Lat"))
                .put("Lng", v.getString("Lng")).put("IsCollect", collected ? "1" : "0").put("ImgLst", photos));
    }

    private JSONObject comments(Req r) throws Exception {
        List<JSONObject> newestFirst = list(find("Venues", "VenueId", r.s("VenueId")).getJSONArray("Comments"));
        Collections.reverse(newestFirst);
        return page(r, "CommentLst", newestFirst, c -> new JSONObject().put("Name", c.getString("Name"))
                .put("ImgUrl", r.url(c.getString("ImgUrl"))).put("ScoreImg", r.url(scoreImg(c.getInt("Score")))).put("Time", c.getString("Time")));
    }

    /** Type 0 adds the venue to the user's collection, 1 removes it. */
    private JSONObject collect(Req r) throws JSONException {
        JSONArray collects = user(r).getJSONArray("Collects");
        String id = find("Venues", "VenueId", r.s("VenueId")).getString("VenueId");
        int at = -1;
        for (int i = 0; i < collects.length(); i++) {
            at = collects.getString(i).equals(id) ? i : at;
        }
        if (r.i("Type", 0) == 0 && at < 0) {
            collects.put(id);
        } else if (r.i("Type", 0) == 1 && at >= 0) {
            collects.remove(at);
        }
        return new JSONObject().put("RetMsg", r.i("Type", 0) == 0 ? "收藏成功" : "已取消收藏");
    }

    private JSONObject collections(Req r) throws Exception {
        JSONArray collects = user(r).getJSONArray("Collects");
        List<JSONObject> venues = new ArrayList<>();
        for (int i = collects.length() - 1; i >= 0; i--) {
            venues.add(find("Venues", "VenueId", collects.getString(i)));
        }
        return page(r, "CollectLst", venues, v -> new JSONObject().put("VenueId", v.getString("VenueId"))
                .put("ImgUrl", r.url(v.getString("ImgUrl"))).put("Name", v.getString("Name")).put("Address", v.getString("Address"))
                .put("ScoreImg", r.url(scoreImg(score(v)))));
    }

    // ---- booking and orders

    /** Places left in a slot of a block on a date: none once today's slot has begun, else Cap less its orders (all but refunded). */
    private int left(JSONObject v, int block, int slot, LocalDate date) throws JSONException {
        LocalTime start = LocalTime.parse(v.getJSONArray("Slots").getJSONArray(slot).getString(0));
        if (!date.atTime(start).isAfter(LocalDateTime.now())) {
            return 0;
        }
        int n = v.getInt("Cap");
        for (JSONObject o : all("Orders")) {
            n -= o.getString("VenueId").equals(v.getString("VenueId")) && o.getInt("Block") == block && o.getInt("Slot") == slot
                    && o.getString("BookDate").equals(date.toString()) && !o.getString("State").equals("refunded") ? 1 : 0;
        }
        return n;
    }

    /** Today and the next two days: each block's slots with how many places are left and the price. */
    private JSONObject workTimes(Req r) throws JSONException {
        userIfAny(r);
        JSONObject v = find("Venues", "VenueId", r.s("VenueId"));
        JSONArray days = new JSONArray();
        for (int day = 0; day < 3; day++) {
            LocalDate date = LocalDate.now().plusDays(day);
            int total = 0;
            JSONArray blocks = new JSONArray();
            for (int b = 0; b < v.getJSONArray("Blocks").length(); b++) {
                JSONArray times = new JSONArray();
                for (int s = 0; s < v.getJSONArray("Slots").length(); s++) {
                    JSONArray slot = v.getJSONArray("Slots").getJSONArray(s);
                    int left = left(v, b, s, date);
                    total += left;
                    times.put(new JSONObject().put("WorkTimeId", v.getString("VenueId") + "_" + b + "_" + s + "_"
                            + date.format(DateTimeFormatter.BASIC_ISO_DATE)).put("StartTime", slot.getString(0))
                            .put("EndTime", slot.getString(1)).put("Number", left).put("Price", String.valueOf(slot.getDouble(2))));
                }
                blocks.put(new JSONObject().put("Name", v.getJSONArray("Blocks").getString(b)).put("TimeLst", times));
            }
            days.put(new JSONObject().put("DateName", date.format(DateTimeFormatter.ofPattern("MM月dd日"))).put("Number", total)
                    .put("BlockLst", blocks));
        }
        return new JSONObject().put("Lst", days);
    }

    private JSONObject submitBlock(Req r) throws JSONException {
        JSONObject u = user(r);
        String[] id = r.s("WorkTimeId").split("_");
        if (id.length != 4) {
            throw new Fail(NO_DATA, "时段不存在");
        }
        JSONObject v = find("Venues", "VenueId", id[0]);
        int b = Integer.parseInt(id[1]), s = Integer.parseInt(id[2]);
        LocalDate date = LocalDate.parse(id[3], DateTimeFormatter.BASIC_ISO_DATE);
        long ahead = ChronoUnit.DAYS.between(LocalDate.now(), date);
        if (ahead < 0 || ahead > 2 || b >= v.getJSONArray("Blocks").length() || s >= v.getJSONArray("Slots").length()) {
            throw new Fail(NO_DATA, "时段不存在");
        }
        if (v.getInt("Status") != 0) {
            throw new Fail(REFUSED, "该场馆不可预定");
        }
        if (left(v, b, s, date) <= 0) {
            throw new Fail(BOOKED, "该场馆已经被预定");
        }
        JSONObject o = new JSONObject().put("OrderNum", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%05d", ++orderSeq))
                .put("UserCode", u.getString("UserCode")).put("VenueId", id[0]).put("Block", b).put("Slot", s)
                .put("BookDate", date.toString()).put("Amount", v.getJSONArray("Slots").getJSONArray(s).getDouble(2))
                .put("PhoneNumber", u.getString("PhoneNumber")).put("State", "unpaid").put("PayType", "").put("Score", 0);
        d.getJSONArray("Orders").put(o);
        return new JSONObject().put("BuildOrderInfo", buildInfo(o));
    }

    private JSONObject venueOf(JSONObject order) throws JSONException {
        return find("Venues", "VenueId", order.getString("VenueId"));
    }

    private String blockName(JSONObject o) throws JSONException {
        return venueOf(o).getJSONArray("Blocks").getString(o.getInt("Block"));
    }

    private String bookTime(JSONObject o) throws JSONException {
        JSONArray slot = venueOf(o).getJSONArray("Slots").getJSONArray(o.getInt("Slot"));
        return slot.getString(0) + "-" + slot.getString(1);
    }

    private static String amount(JSONObject o) throws JSONException {
        return String.valueOf(o.getDouble("Amount"));
    }

    /** 0 unpaid, 1 paid and not yet used (待验证), 2 done (its time is over), 3 refunded. */
    private int stage(JSONObject o) throws JSONException {
        switch (o.getString("State")) {
            case "unpaid":
                return 0;
            case "refunded":
                return 3;
            default:
                JSONArray slot = venueOf(o).getJSONArray("Slots").getJSONArray(o.getInt("Slot"));
                LocalDateTime end = LocalDate.parse(o.getString("BookDate")).atTime(LocalTime.parse(slot.getString(1)));
                return end.isBefore(LocalDateTime.now()) ? 2 : 1;
        }
    }

    /** The order list's tab of an order: 0 unpaid, 1 paid (待验证 or done), 2 refunded. */
    private int tab(JSONObject o) throws JSONException {
        return new int[] {0, 1, 1, 2}[stage(o)];
    }

    private JSONObject buildInfo(JSONObject o) throws JSONException {
        return new JSONObject().put("Name", venueOf(o).getString("Name")).put("BlockName", blockName(o)).put("BookDate", o.getString("BookDate"))
                .put("BookTime", bookTime(o)).put("Amount", amount(o)).put("OrderNum", o.getString("OrderNum"))
                .put("PhoneNumber", o.getString("PhoneNumber"));
    }

    private JSONObject myOrder(Req r, JSONObject u) throws JSONException {
        for (JSONObject o : all("Orders")) {
            if (o.getString("OrderNum").equals(r.s("OrderNum")) && o.getString("UserCode").equals(u.getString("UserCode"))) {
                return o;
            }
        }
        throw new Fail(NO_DATA, "订单不存在");
    }

    /** GoToPay: the order info again while the order is still unpaid. */
    private JSONObject unpaid(JSONObject o) throws JSONException {
        if (stage(o) != 0) {
            throw new Fail(REFUSED, "订单状态已改变");
        }
        return new JSONObject().put("BuildOrderInfo", buildInfo(o));
    }

    /** Sets the phone number; a free order is paid at once, otherwise the payment channels are listed. */
    private JSONObject submitOrder(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject o = myOrder(r, u);
        unpaid(o);
        o.put("PhoneNumber", r.s("PhoneNumber"));
        if (o.getDouble("Amount") == 0) {
            o.put("State", "paid").put("PayType", "0");
        }
        String name = venueOf(o).getString("Name") + " " + blockName(o);
        String payInfo = "out_trade_no=\"" + o.getString("OrderNum") + "\"&subject=\"" + name + "\"&total_fee=\"" + amount(o) + "\"";
        JSONArray channels = new JSONArray().put(new JSONObject().put("Type", 1).put("Amount", amount(o)).put("SecurityUrl", payInfo)
                .put("CardNumber", ""));
        for (JSONObject card : list(u.getJSONArray("Cards"))) {
            channels.put(new JSONObject().put("Type", card.getInt("Type")).put("Amount", amount(o)).put("SecurityUrl", payInfo)
                    .put("CardNumber", card.getString("CardNumber")));
        }
        return new JSONObject().put("PayOrderInfo", new JSONObject().put("OrderNum", o.getString("OrderNum")).put("Name", name)
                .put("BookTime", o.getString("BookDate") + " " + bookTime(o)).put("Amount", amount(o)).put("PayLst", channels));
    }

    /**
     * Records the pay type; the order stays unpaid until ResultStatus reports the payment step's result, which the app
     * runs for every pay type. Alipay (1) takes no card number; a member card (40/41/42) must be one the user holds.
     */
    private JSONObject payment(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject o = myOrder(r, u);
        unpaid(o);
        String type = r.s("PayType");
        boolean held = type.equals("1") && r.s("CardNumber").isEmpty();
        for (JSONObject card : list(u.getJSONArray("Cards"))) {
            held |= String.valueOf(card.getInt("Type")).equals(type) && card.getString("CardNumber").equals(r.s("CardNumber"));
        }
        if (!held) {
            throw new Fail(REFUSED, type.equals("1") ? "支付宝支付无需会员卡" : "没有可用的会员卡");
        }
        o.put("PayType", type);
        return new JSONObject().put("RetMsg", "请完成支付");
    }

    /** The client's report of the payment step's result: 9000 = paid; the answer tells whether the order is paid. */
    private JSONObject resultStatus(Req r) throws JSONException {
        JSONObject o = myOrder(r, user(r));
        if (r.s("PayStatus").equals("9000") && stage(o) == 0) {
            o.put("State", "paid");
        }
        return new JSONObject().put("RetMsg", stage(o) == 0 ? "支付失败" : "支付成功");
    }

    /** Status -1 all, 0 unpaid, 1 paid, 2 refunded; newest first. */
    private JSONObject orders(Req r) throws Exception {
        JSONObject u = user(r);
        int status = r.i("Status", -1);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : all("Orders")) {
            if (o.getString("UserCode").equals(u.getString("UserCode")) && (status == -1 || status == tab(o))) {
                mine.add(0, o);
            }
        }
        return page(r, "OrderInfoLst", mine, o -> new JSONObject().put("OrderNum", o.getString("OrderNum"))
                .put("Name", venueOf(o).getString("Name")).put("ImgUrl", r.url(venueOf(o).getString("ImgUrl"))).put("BlockName", blockName(o))
                .put("BookDate", o.getString("BookDate")).put("BookTime", bookTime(o)).put("StatusTxt", STAGES[stage(o)])
                .put("Amount", amount(o)).put("Status", tab(o)).put("PayStatus", stage(o) == 0 ? 1 : 0));
    }

    private JSONObject orderDetail(Req r) throws JSONException {
        JSONObject o = myOrder(r, user(r));
        JSONObject v = venueOf(o);
        String code = String.format("%06d", Long.parseLong(StubServer.md5(o.getString("OrderNum")).substring(0, 8), 16) % 1000000);
        int score = o.getInt("Score");
        return new JSONObject().put("OrderInfo", new JSONObject().put("VenueId", v.getString("VenueId")).put("Name", v.getString("Name"))
                .put("Amount", amount(o)).put("OrderNum", o.getString("OrderNum")).put("ValidTime", o.getString("BookDate") + " " + bookTime(o))
                .put("SmsAuthCode", code).put("BlockName", blockName(o)).put("ImgUrl", r.url(v.getString("ImgUrl")))
                .put("VenueScoreImg", r.url(scoreImg(score(v)))).put("QRCode", o.getString("OrderNum") + "|" + code)
                .put("IsScore", score == 0 ? 1 : 0).put("Status", stage(o)).put("ScoreImg", score == 0 ? "" : r.url(scoreImg(score))));
    }

    /** Only a paid order whose time has not come (待验证) can be refunded; it frees its slot. */
    private JSONObject refund(Req r) throws JSONException {
        JSONObject o = myOrder(r, user(r));
        if (stage(o) != 1) {
            throw new Fail(REFUSED, "该订单不能退款");
        }
        o.put("State", "refunded").put("Cause", r.s("Cause"));
        return new JSONObject().put("RetMsg", "退款成功");
    }

    /** Rating a done order once: the score becomes a comment of the venue. */
    private JSONObject rate(Req r) throws JSONException {
        JSONObject u = user(r);
        JSONObject o = myOrder(r, u);
        int score = r.i("Score", 0);
        if (stage(o) != 2 || o.getInt("Score") != 0) {
            throw new Fail(REFUSED, "该订单不能评价");
        }
        if (score < 1 || score > 5) {
            throw new Fail(REFUSED, "请选择评分");
        }
        o.put("Score", score);
        venueOf(o).getJSONArray("Comments").put(new JSONObject().put("Name", u.getString("Name")).put("ImgUrl", u.getString("HeadImg"))
                .put("Score", score).put("Time", now()).put("Content", r.s("Content")));
        return new JSONObject().put("RetMsg", "评价成功");
    }

    // ---- browser lists: instructors, activities, guide stations; fitness paths

    private JSONObject instructors(Req r) throws Exception {
        String area = r.s("AreaName"), item = r.s("ItemName"), grade = r.s("Grade"), name = r.s("Name");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject i : all("Instructors")) {
            if ((any(area) || i.getString("AreaId").startsWith(area)) && (any(item) || i.getString("Item").equals(item))
                    && (any(grade) || i.getString("Grade").equals(grade)) && i.getString("Name").contains(name)) {
                hits.add(i);
            }
        }
        return page(r, "Lst", hits, i -> new JSONObject().put("InstructorId", i.getString("InstructorId")).put("Name", i.getString("Name"))
                .put("AreaName", areaName(i.getString("AreaId"))).put("Sex", i.getInt("Sex"))
                .put("ItemName", codeName("GuideItemLst", i.getString("Item"))).put("Grade", i.getString("Grade"))
                .put("ImgUrl", r.url(i.getString("ImgUrl"))));
    }

    private JSONObject activities(Req r) throws Exception {
        return page(r, "ActivityLst", all("Activities"), a -> new JSONObject().put("ActivityId", a.getString("ActivityId"))
                .put("Title", a.getString("Title")).put("ImgUrl", r.url(a.getString("ImgUrl"))).put("Time", a.getString("Time"))
                .put("Address", a.getString("Address")).put("Content", a.getString("Content")));
    }

    private JSONObject guideStations(Req r) throws Exception {
        String area = r.s("AreaId");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject s : all("GuideStations")) {
            if ((any(area) || s.getString("AreaId").startsWith(area)) && s.getString("Name").contains(r.s("Name"))) {
                hits.add(s);
            }
        }
        return page(r, "Lst", hits, s -> {
            JSONObject m = new JSONObject().put("Name", s.getString("Name")).put("ImgUrl", r.url(s.getString("ImgUrl")));
            for (String k : new String[] {"ClubNum", "BuilderNum", "MorningNum", "TeamNum", "StationId", "AreaId"}) {
                m.put(k, s.get(k));
            }
            return m;
        });
    }

    /** Fitness paths by area, search text and repair status (-1 all), nearest first when the position is known. */
    private JSONObject paths(Req r) throws Exception {
        String area = r.s("AreaId"), key = r.s("SearchKey"), status = r.s("Status");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject p : all("Paths")) {
            if ((any(area) || p.getString("AreaId").startsWith(area)) && (any(status) || status.equals(p.getString("Status")))
                    && (p.getString("Name") + p.getString("Address")).contains(key)) {
                hits.add(p);
            }
        }
        if (here(r) != null) {
            hits.sort(Comparator.comparingDouble(p -> km(r, p)));
        }
        return page(r, "BuilderLst", hits, p -> new JSONObject().put("RouteId", p.getString("RouteId")).put("Name", p.getString("Name"))
                .put("Address", p.getString("Address")).put("Status", p.getInt("Status")).put("Distance", distance(r, p)));
    }

    /** A repair report: the path turns to status 3 (报修中) and keeps the report. */
    private JSONObject repair(Req r) throws JSONException {
        JSONObject p = find("Paths", "RouteId", r.s("RouteId"));
        p.put("Status", 3);
        array(p, "Reports").put(new JSONObject().put("LibGroupId", r.s("LibGroupId")).put("Name", r.s("Name"))
                .put("PhoneNumber", r.s("PhoneNumber")).put("Sex", r.s("Sex")).put("Time", now()));
        return new JSONObject().put("RetMsg", "报修成功");
    }
}
