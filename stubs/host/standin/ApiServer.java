/*
 * Stand-in for the app's remote API server, which can't be had here. Written from the app's
 * callers (the splash, login, dashboard, queue, detail, fax, signature, DME certification, upload
 * and manage-devices screens), it answers only what they send: one POST endpoint whose JSON body
 * (single quotes allowed) names its request in Obj.Token. It serves the records of
 * stubs/api-data.json: they load at start, change in memory as requests change them, and every
 * answer is worked out from them. Run as: java -cp <test class path> standin.ApiServer <data file>;
 * it prints "PORT n" and serves on 127.0.0.1:n until killed. launch() does this in its own JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

    static final String UPLOAD = "Awaiting Upload", IDTF = "Awaiting IDTF Verification", RESULTS = "Results";
    static final String HST_DONE = "HST Completed";

    /** Keys that the detail screens read; a record's missing keys start as "". */
    static final String[] OXI_KEYS = {"StudyID", "Status", "FirstName", "LastName", "DOB", "DeviceType",
            "TestingCondition", "ScheduleDate", "PatientStatus", "AOB", "PhysicianName", "CompanyName", "CompanyFax",
            "CompanyPhone", "Script", "AOBLink", "PreliminaryReport", "TestDate", "QualifyStatus",
            "SummaryReportLink", "FullReportLink", "Fax"};
    static final String[] HST_KEYS = {"ScheduleHSTID", "Status", "FirstName", "LastName", "OrderingPhysician",
            "PrimaryInsuranceType", "ReferalRecived", "ShippedDate", "ReturnDate", "StudyDate", "InterpretDate",
            "AHI", "DocumentPath", "DocumentName", "Fax"};
    static final String[] RE_KEYS = {"ScheduleUserId", "UserId", "Status", "FirstName", "LastName", "ScheduleDate",
            "PatientStatus", "SpO2_Low", "OxygenSpO2_Low", "Qualified", "DateEntered", "CompanyName", "AOB",
            "REAOBLink", "SummaryReportLink", "FullReportLink", "EncounterReportLink", "Fax", "UserType",
            "NPVisitReports"};
    static final String[] USER_KEYS = {"BusinessID", "RoleID", "UserID", "UserName", "RegionID", "AreaID",
            "Managertype", "CompanyID"};
    static final DateTimeFormatter SESSION_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private static Process process;
    private static boolean hooked;

    final JSONObject data;
    final List<JSONObject> oxi, hst, re, faxes, users;
    final Map<String, JSONObject> patientDetails = new HashMap<>();  // ScheduleHSTID -> title/value pairs
    final List<JSONObject> sessions = new ArrayList<>();
    final Map<String, JSONObject> readings = new HashMap<>();          // SessionId -> its segment's readings
    final Map<String, byte[]> signatures = new HashMap<>();            // token + id -> PNG
    int lastSessionId;

    ApiServer(String json) throws Exception {
        data = new JSONObject(json);
        oxi = records("Oximetry", OXI_KEYS);
        hst = records("HST", HST_KEYS);
        re = records("RE", RE_KEYS);
        faxes = records("Faxes", new String[0]);
        users = records("Users", new String[0]);
        for (JSONObject r : hst) {
            patientDetails.put(r.getString("ScheduleHSTID"), (JSONObject) r.remove("PatientDetails"));
        }
    }

    private List<JSONObject> records(String name, String[] keys) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray arr = data.getJSONArray(name);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.getJSONObject(i);
            for (String k : keys) {
                if (!r.has(k)) r.put(k, "");
            }
            if (r.has("FirstName")) r.put("PatientName", r.getString("FirstName") + " " + r.getString("LastName"));
            list.add(r);
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("PORT " + server.getAddress().getPort());
        System.out.flush();
    }

    /** Starts the server in its own JVM on the data file stubs/api-data.json; returns its base URL. */
    public static synchronized String launch() {
        shutdown();
        if (!hooked) {
            Runtime.getRuntime().addShutdownHook(new Thread(ApiServer::shutdown));
            hooked = true;
        }
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, ApiServer.class.getName(), "stubs/api-data.json");
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        try {
            process = pb.start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.startsWith("PORT ")) {
                shutdown();
                throw new IllegalStateException("the stand-in API server did not start: " + line);
            }
            return "http://127.0.0.1:" + line.substring(5).trim() + "/";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void shutdown() {
        if (process == null) return;
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    void handle(HttpExchange ex) throws IOException {
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(new JSONObject(body).getJSONObject("Obj")).toString();
        } catch (Exception e) {
            System.err.println("ApiServer: " + e);
            reply = "{\"Result\":\"false\",\"Error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    JSONObject answer(JSONObject o) throws Exception {
        String token = o.getString("Token");
        switch (token) {
            case "GETAPPVERSION":
                return json("Result", "true", "result", data.getJSONObject("App"));
            case "VALIDATEUSER":
                return login(o.optString("UserName"), o.optString("Password"));
            case "DASHBOARDGROUP":
                return dashboard();
            case "GETPENDINGOXIMETERDATA":
                return list(where(oxi, "Status", UPLOAD), "StudyID", "StudyID");
            case "GETPENDINGOXIMETERIDTF_VERIFICATION":
                return list(where(oxi, "Status", IDTF), "StudyID", "StudyID");
            case "GETOXIMETRYRESULTS":
                return list(where(oxi, "Status", RESULTS), "StudyID", "studyid");
            case "GETHSTQUEUE": {
                // 'Status':'HST Completed' lists the completed studies, 'NIL' the open ones.
                boolean done = HST_DONE.equals(o.optString("Status"));
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject r : hst) {
                    if (HST_DONE.equals(r.getString("Status")) == done) l.add(r);
                }
                return list(l, "ScheduleHSTID", "ScheduleHSTID");
            }
            case "GETREQUEUE":
                return list(where(re, "Status", "Queue"), "ScheduleUserId", "ScheduleUserId");
            case "GETRERESULTS":
                return list(where(re, "Status", RESULTS), "ScheduleUserId", "ScheduleUserId");
            case "GETPARTICULARPENDINGOXIMETERDATA":
                return json("objAPI", new JSONArray().put(need(oxi, "StudyID", o.getString("StudyID"))));
            case "GETPARTICULARHSTQUEUE": {
                String id = o.getString("ScheduleHstID");
                JSONArray one = new JSONArray().put(need(hst, "ScheduleHSTID", id));
                if (!o.has("isNewVersion")) return json("objAPI", one);
                JSONArray pd = new JSONArray();
                JSONObject details = patientDetails.get(id);
                for (Iterator<String> it = details.keys(); it.hasNext(); ) {
                    String title = it.next();
                    pd.put(json("title", title, "value", details.get(title)));
                }
                return json("objAPI", json("HSTDetails", one, "PatientDetails", pd));
            }
            case "GETPARTICULARREQUEUE":
                return json("objAPI", new JSONArray().put(need(re, "ScheduleUserId", o.getString("ScheduleUserId"))));
            case "GETFAXSTATUS": {
                List<JSONObject> sent = where(faxes, "StudyID", o.getString("Studyid"));
                JSONArray latest = new JSONArray();
                if (!sent.isEmpty()) latest.put(sent.get(sent.size() - 1));
                return json("objAPI", json("APIobj", latest));
            }
            case "SECONDARYFAX":
            case "HSTSECONDARYFAX":
            case "RESECONDARYFAX":
                return sendFax(token, o);
            case "ResendFax": {
                JSONObject f = need(faxes, "TransactionRequestId", o.getString("PreviousRefID"));
                f.put("Count", f.getInt("Count") + 1);
                f.put("FaxStatus", "Queued");
                f.put("StatusId", "1");
                f.put("ExtendedStatus", JSONObject.NULL);
                return json("Message", "Fax resent to " + f.getString("FaxToNumber") + " (attempt " + f.getInt("Count") + ")");
            }
            case "HSTRESULTSDOWNLOAD":
                return json("objAPI", json("DownloadLink", document(o.getString("DocumentPath"), o.getString("DocumentName"))));
            case "AOBSIGNATURE":
            case "REAOBSIGNATURE":
                return sign(token, o);
            case "STOREDATAFROMCMS50F":
                return storeReadings(o);
            case "STORESTUDYSESSIONS":
                return json("objAPI", attachSessions(o.getString("studyid"), o.getString("SesssionID")));
            case "GETMANAGEDEVICES": {
                JSONArray arr = new JSONArray();
                JSONArray devices = data.getJSONArray("Devices");
                for (int i = 0; i < devices.length(); i++) arr.put(json("DeviceName", devices.getString(i)));
                return json("objAPI", arr);
            }
            default:
                throw new IllegalArgumentException("unknown token " + token);
        }
    }

    JSONObject login(String name, String password) throws Exception {
        for (JSONObject u : where(users, "UserName", name)) {
            if (u.getString("Password").equals(password)) {
                return json("Result", "true", "ResultCode", "1", "Message", "Login successful",
                        "objAPI", new JSONArray().put(new JSONObject(u, USER_KEYS)));
            }
        }
        return json("Result", "false", "ResultCode", "0", "Message", "The username or password is incorrect",
                "objAPI", new JSONArray());
    }

    /** Every figure counted from the records. */
    JSONObject dashboard() throws Exception {
        List<JSONObject> results = where(oxi, "Status", RESULTS), hstDone = where(hst, "Status", HST_DONE);
        List<JSONObject> reResults = where(re, "Status", RESULTS);
        int g1 = where(results, "QualifyStatus", "Group 1").size();
        int g1Five = where(results, "QualifyStatus", "Group 1 Five").size();
        int g2 = where(results, "QualifyStatus", "Group 2").size();
        int g3 = where(results, "QualifyStatus", "Group 3").size();
        int non = where(results, "QualifyStatus", "Non Qualifier").size();
        int ahiAboveFive = 0;
        for (JSONObject r : hstDone) {
            if (r.optDouble("AHI", 0) > 5) ahiAboveFive++;
        }
        // Days from schedule to test, averaged over the results that have both dates.
        long days = 0, dated = 0;
        for (JSONObject r : results) {
            if (r.getString("ScheduleDate").isEmpty() || r.getString("TestDate").isEmpty()) continue;
            days += ChronoUnit.DAYS.between(LocalDate.parse(r.getString("ScheduleDate"), DATE), LocalDate.parse(r.getString("TestDate"), DATE));
            dated++;
        }
        String avg = String.format(Locale.US, "%.1f days", dated == 0 ? 0.0 : (double) days / dated);
        // Studies (oximetry and HST) per referring physician, highest first.
        List<JSONObject> ranking = new ArrayList<>();
        JSONArray physicians = data.getJSONArray("Physicians");
        for (int i = 0; i < physicians.length(); i++) {
            JSONObject p = physicians.getJSONObject(i);
            String name = p.getString("PhysicianName");
            int n = where(oxi, "PhysicianName", name).size() + where(hst, "OrderingPhysician", name).size();
            if (n > 0) ranking.add(json("physicianId", p.getString("physicianId"), "PhysicianName", name, "NoOfVisitors", n(n)));
        }
        ranking.sort((a, b) -> b.optInt("NoOfVisitors") - a.optInt("NoOfVisitors"));

        return json("objAPI", json(
                "HSTStatisticsCount", new JSONArray().put(json(
                        "HSTQueueCount", n(hst.size() - hstDone.size()), "HSTResultsCount", n(hstDone.size()),
                        "HSTODIAboveFive", n(ahiAboveFive), "SleepCandidates", n(g1 + g1Five + g2 + g3))),
                "GetPhysicianRanking", new JSONArray(ranking),
                "DashBoardGroup", json("GroupCount", n(non), "Group1", n(g1), "Group1Five", n(g1Five), "Group2", n(g2)),
                "ReQueueCount", new JSONArray().put(json(
                        "ReNONQualified", n(where(reResults, "Qualified", "Non Qualified").size()),
                        "ReBorderLine", n(where(reResults, "Qualified", "Borderline").size()),
                        "ReCount", n(where(re, "Status", "Queue").size()),
                        "ReCancel", n(where(re, "Status", "Cancelled").size()),
                        "REQualified", n(where(reResults, "Qualified", "Qualified").size()),
                        "ReResultsCount", n(reResults.size()))),
                "DashBoard3", new JSONArray().put(json(
                        "PendingOxmDataUpload", n(where(oxi, "Status", UPLOAD).size()),
                        "MedicareGr1Qualifiers", n(g1 + g1Five), "MedicareGr3Qualifiers", n(g3), "AvgTime", avg,
                        "NonQualifiers", n(non), "PendingIDTFVerification", n(where(oxi, "Status", IDTF).size()),
                        "CompletedOxmStudies", n(results.size()), "MedicareGr2Qualifiers", n(g2)))));
    }

    /** Records a new fax of a result to FaxToNumber; its document is the result's report. */
    JSONObject sendFax(String token, JSONObject o) throws Exception {
        String id = o.getString("StudyID"), doc;
        JSONObject r;
        if (token.equals("SECONDARYFAX")) {
            r = need(oxi, "StudyID", id);
            doc = r.getString("1".equals(o.optString("ReportType")) ? "FullReportLink" : "SummaryReportLink");
        } else if (token.equals("HSTSECONDARYFAX")) {
            r = need(hst, "ScheduleHSTID", id);
            doc = document(r.getString("DocumentPath"), r.getString("DocumentName"));
        } else {
            r = need(re, "UserId", id);
            doc = r.getString("SummaryReportLink");
        }
        int last = 0;
        for (JSONObject f : faxes) last = Math.max(last, Integer.parseInt(f.getString("TransactionRequestId")));
        String number = o.getString("FaxToNumber");
        faxes.add(json("TransactionRequestId", String.valueOf(last + 1), "StudyID", id, "FaxToNumber", number,
                "Count", 1, "FaxStatus", "Queued", "ExtendedStatus", null, "SourceFilePath", doc,
                "FaxPageCount", o.optString("FaxPageCount").isEmpty() ? "1" : o.getString("FaxPageCount"),
                "Attn", o.optString("Attn"), "StatusId", "1"));
        return json("Message", "Fax of " + r.getString("PatientName") + "'s result queued to " + number);
    }

    /** Keeps a signature (a Base64 image) and marks the study's AOB signed. */
    JSONObject sign(String token, JSONObject o) throws Exception {
        String id = o.getString("StudyID");
        JSONObject r = token.equals("AOBSIGNATURE") ? need(oxi, "StudyID", id) : need(re, "ScheduleUserId", id);
        byte[] image = null;
        try {
            image = Base64.getMimeDecoder().decode(o.optString("BFile"));
            if (ImageIO.read(new ByteArrayInputStream(image)) == null) image = null;
        } catch (IllegalArgumentException | IOException e) {
            image = null;
        }
        if (image == null) return json("Message", "The signature could not be read. Please sign again.", "Result", "false");
        signatures.put(token + id, image);
        r.put("AOB", "true");
        return json("Message", "AOB signed for " + r.getString("PatientName"), "Result", "true");
    }

    /** One session per recorded segment: from its date and time, for its samples at the file's interval. */
    JSONObject storeReadings(JSONObject o) throws Exception {
        String id = o.getString("StudyID");
        need(oxi, "StudyID", id);
        JSONArray segments = new JSONObject(o.getString("DeviceData")).getJSONArray("DeviceData");
        int interval = data.getInt("CMS50FSampleInterval");
        JSONArray made = new JSONArray();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject s = segments.getJSONObject(i);
            LocalDateTime start = LocalDateTime.of(s.getInt("year"), s.getInt("month"), s.getInt("day"),
                    s.getInt("hour"), s.getInt("min"), s.getInt("sec"));
            LocalDateTime end = start.plusSeconds((long) s.getInt("DataCount1") * interval);
            String sid = String.valueOf(++lastSessionId);
            JSONObject session = json("ReportStartTime", start.format(SESSION_TIME), "ReportEndTime", end.format(SESSION_TIME),
                    "SessionName", "Session " + (i + 1), "Studyid", id, "SessionId", sid);
            sessions.add(session);
            readings.put(sid, s);
            made.put(session);
        }
        return json("objAPI", made);
    }

    /** Attaches the listed sessions to the study, which moves on to IDTF verification. */
    JSONObject attachSessions(String id, String ids) throws Exception {
        JSONObject study = need(oxi, "StudyID", id);
        if (!study.getString("Status").equals(UPLOAD)) {
            return json("Message", "Study " + id + " is not awaiting upload", "Result", "false");
        }
        List<JSONObject> chosen = new ArrayList<>();
        for (String sid : ids.split(",")) {
            List<JSONObject> s = where(where(sessions, "Studyid", id), "SessionId", sid.trim());
            if (s.isEmpty()) return json("Message", "Session " + sid.trim() + " is not a session of study " + id, "Result", "false");
            chosen.add(s.get(0));
        }
        for (JSONObject s : chosen) s.put("Attached", "true");
        study.put("Status", IDTF);
        study.put("PreliminaryReport", "http://localhost/docs/prelim-" + id + ".pdf");
        return json("Message", chosen.size() + " session(s) uploaded. The study is awaiting IDTF verification.", "Result", "true");
    }

    String document(String path, String name) throws Exception {
        return data.getJSONObject("Documents").getString(path + "\\" + name);
    }

    /** {"objAPI":{"APIobj":[{"PatientName", outKey: id}, ...]}} */
    static JSONObject list(List<JSONObject> records, String idKey, String outKey) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject r : records) arr.put(json("PatientName", r.getString("PatientName"), outKey, r.getString(idKey)));
        return json("objAPI", json("APIobj", arr));
    }

    /** The records whose key has that text value. */
    static List<JSONObject> where(List<JSONObject> records, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records) {
            if (r.optString(key).equals(value)) out.add(r);
        }
        return out;
    }

    static JSONObject need(List<JSONObject> records, String key, String value) {
        List<JSONObject> found = where(records, key, value);
        if (found.isEmpty()) throw new IllegalArgumentException("no record with " + key + " " + value);
        return found.get(0);
    }

    static String n(int count) {
        return String.valueOf(count);
    }

    /** An object from key, value pairs; a null value becomes JSON null. */
    static JSONObject json(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return o;
    }
}
