// Stands in for the sports portal's web pages the app opens in a WebView (/MobileApp/Register, ForgetPassword,
// ModifyPhone, About, Question, MyMember, ViewActivity, ViewInstructor, ViewGuideStation, News, ScientificFitness),
// built from the seeded data, and for the image files the data names (/img/...: a solid-colour PNG per path, or
// the photo a user uploaded). The three form pages work: they add a user, reset a password, change a phone number.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds HTML pages and image bytes from the live data held by the shared Api. page() hashes the
 * Password field with MD5, looks up the Account, and then branches on the page name. For the three
 * form pages, a GET returns an empty form and a POST writes into Api's data in place, so a new
 * user, reset password or changed phone stays visible to later API calls until the data is loaded
 * again. An unknown page name, or an id that matches nothing, yields null, which StubServer sends
 * as a 404 page.
 */
class Pages {
    private final Api api;

    Pages(Api api) {
        this.api = api;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** A result page that also tells the app (JS bridge LaunchJs): type 0 closes the page after the toast. */
    private static String done(String title, String msg, boolean close) {
        return html(title, "<p>" + esc(msg) + "</p><script>if (window.LaunchJs) LaunchJs.LaunchAlert(" + (close ? 0 : 1)
                + ", '" + esc(msg) + "', '');</script>");
    }

    private static String form(String... fields) {
        StringBuilder f = new StringBuilder("<form method=\"post\">");
        for (int i = 0; i < fields.length; i += 3) {
            f.append("<p>").append(fields[i + 1]).append("<br><input name=\"").append(fields[i]).append("\" type=\"")
                    .append(fields[i + 2]).append("\"></p>");
        }
        return f.append("<p><input type=\"submit\" value=\"提交\"></p></form>").toString();
    }

    private static String item(String title, String text) {
        return "<h3>" + esc(title) + "</h3><p>" + esc(text) + "</p>";
    }

    /** The page named by the path after /MobileApp/ (lower case), with its query or form fields; null if none. */
    String page(String name, Map<String, String> q, boolean post) throws JSONException {
        String account = q.getOrDefault("Account", "").trim(), phone = q.getOrDefault("PhoneNumber", "").trim();
        String pwd = StubServer.md5(q.getOrDefault("Password", ""));
        JSONObject user = api.account(account);
        StringBuilder b = new StringBuilder();
        switch (name) {
            case "register":
                if (!post) {
                    return html("注册", form("Account", "账号", "text", "PhoneNumber", "手机号码", "tel", "Password", "密码", "password"));
                }
                if (account.isEmpty() || q.getOrDefault("Password", "").isEmpty()) {
                    return done("注册", "请填写账号和密码", false);
                }
                if (user != null || api.account(phone) != null) {
                    return done("注册", "账号已存在", false);
                }
                JSONArray users = api.d.getJSONArray("Users");
                users.put(new JSONObject().put("UserCode", "U" + (10001 + users.length())).put("Account", account).put("Pwd", pwd)
                        .put("Name", account).put("AreaId", "").put("AreaName", "").put("PhoneNumber", phone).put("Email", "")
                        .put("HeadImg", "").put("Type", "1").put("CardType", "").put("Cards", new JSONArray()).put("Collects", new JSONArray()));
                return done("注册", "注册成功", true);
            case "forgetpassword":
                if (!post) {
                    return html("找回密码", form("Account", "账号", "text", "PhoneNumber", "绑定的手机号码", "tel", "Password", "新密码", "password"));
                }
                if (user == null || !user.getString("PhoneNumber").equals(phone)) {
                    return done("找回密码", "账号与手机号码不符", false);
                }
                user.put("Pwd", pwd).remove("Tokens");
                return done("找回密码", "密码已重置", true);
            case "modifyphone":
                if (!post) {
                    return html("修改手机号码", form("Account", "账号", "text", "Password", "密码", "password", "PhoneNumber", "新手机号码", "tel"));
                }
                if (user == null || !user.getString("Pwd").equalsIgnoreCase(pwd)) {
                    return done("修改手机号码", "账号或密码错误", false);
                }
                user.put("PhoneNumber", phone);
                return done("修改手机号码", "手机号码修改成功", true);
            case "about":
                JSONObject v = api.d.getJSONObject("Version");
                b.append("<p>").append(esc(api.d.getString("About"))).append("</p><p>当前版本 ").append(esc(v.getString("Version"))).append("</p>");
                for (int i = 0; i < v.getJSONArray("Notes").length(); i++) {
                    b.append("<p>").append(esc(v.getJSONArray("Notes").getString(i))).append("</p>");
                }
                return html("关于我们", b.toString());
            case "question":
                for (JSONObject o : api.all("Questions")) {
                    b.append(item(o.getString("Q"), o.getString("A")));
                }
                return html("常见问题", b.toString());
            case "news":
                for (JSONObject o : api.all("News")) {
                    b.append(item(o.getString("Title") + " " + o.getString("Date"), o.getString("Content")));
                }
                return html("体育新闻", b.toString());
            case "scientificfitness":
                for (JSONObject o : api.all("Fitness")) {
                    b.append(item(o.getString("Title"), o.getString("Content")));
                }
                return html("科学健身", b.toString());
            case "mymember":
                for (JSONObject u : api.all("Users")) {
                    if (u.getString("UserCode").equals(q.getOrDefault("usercode", ""))) {
                        for (JSONObject c : Api.list(u.getJSONArray("Cards"))) {
                            b.append(item(c.getString("Name"), "卡号 " + c.getString("CardNumber") + "，有效期至 " + c.optString("ValidTo")));
                        }
                        return html(u.getString("Name") + "的会员卡", b.length() == 0 ? "<p>暂无会员卡</p>" : b.toString());
                    }
                }
                return html("我的会员", "<p>请先登录</p>");
            case "viewactivity":
                JSONObject a = find("Activities", "ActivityId", q.get("activityid"));
                return a == null ? null : html(a.getString("Title"), "<img src=\"" + a.getString("ImgUrl") + "\" width=\"100%\">"
                        + item("时间", a.getString("Time")) + item("地点", a.getString("Address")) + item("活动介绍", a.getString("Content")));
            case "viewinstructor":
                JSONObject p = find("Instructors", "InstructorId", q.get("instructorid"));
                return p == null ? null : html(p.getString("Name"), "<img src=\"" + p.getString("ImgUrl") + "\" width=\"120\">"
                        + item("区域", api.areaName(p.getString("AreaId"))) + item("指导项目", api.codeName("GuideItemLst", p.getString("Item")))
                        + item("等级", api.codeName("GradLst", p.getString("Grade"))) + item("简介", p.getString("Intro")));
            case "viewguidestation":
                for (JSONObject s : api.all("GuideStations")) {
                    if (s.getString("AreaId").equals(q.get("guideid")) && s.getString("Name").equals(q.getOrDefault("name", s.getString("Name")))) {
                        b.append("<img src=\"").append(s.getString("ImgUrl")).append("\" width=\"100%\">").append(item(s.getString("Name"),
                                api.areaName(s.getString("AreaId")) + " " + s.getString("Address"))).append(item("组织", "俱乐部 "
                                + s.get("ClubNum") + "，健身路径 " + s.get("BuilderNum") + "，晨晚练点 " + s.get("MorningNum") + "，健身团队 " + s.get("TeamNum")));
                    }
                }
                return b.length() == 0 ? null : html(q.getOrDefault("name", "体育指导站"), b.toString());
            default:
                return null;
        }
    }

    private JSONObject find(String key, String idKey, String id) throws JSONException {
        try {
            return api.find(key, idKey, id == null ? "" : id);
        } catch (StubServer.Fail none) {
            return null;
        }
    }

    /** An uploaded photo, or a 64x64 PNG of one colour chosen by the path. */
    byte[] image(String path) throws IOException {
        byte[] uploaded = api.uploads.get(path);
        if (uploaded != null) {
            return uploaded;
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
