/*
 * Installs one module package with fourteen validators through the rulesets upload endpoint, then
 * checks how CustomValidatorsService serves them. For each entry of REJECTING the test fetches the
 * watch list validator and confirms it came from a jar of package 2501 under the validators
 * directory. It then expects that validator to reject the given data set. Later steps check three
 * more cases: an upload whose data set a loaded validator refuses fails with 500, three validators
 * merge records of one address in beforeSave, and a rule module validator refuses and then accepts
 * custom parameter updates over REST.
 */
package com.lanvovel.nf2sl.service.impl;

import static com.lanvovel.nf2sl.launcher.ModulePackage.customParams;
import static com.lanvovel.nf2sl.launcher.ModulePackage.intParam;
import static com.lanvovel.nf2sl.launcher.ModulePackage.kron;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchList;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchLists;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.launcher.ModulePackage;
import com.lanvovel.nf2sl.service.ICustomValidatorsService;
import com.lanvovel.nf2sl.service.IWatchListValidator;
import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.net.URLClassLoader;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The validator jars of 001, 003..015 installed from one package and loaded by CustomValidatorsService. */
class ValidatorPluginsJobTest {

    private static final String SUBNETS = "10.0.0.0,8;10.1.0.0,255.0.0.0";

    /** module id, watch list id, a data set its validator rejects (rows split by ';'). */
    private static final Object[][] REJECTING = {
        {10062, 7, SUBNETS}, {10062, 8, "2001:db8::,32;2001:db8:1::,32"},
        {10062, 18, "16777216,16777471,AU;16777471,16778239,CN"},
        {10062, 19, "16777216,16777471,AU,Sydney;16777300,16777400,AU,Perth"},
        {10062, 20, "10.0.0.0,8,80,6;10.1.0.0,8,443,17;10.2.0.0,8,80,6"},
        {10062, 30, "2001:db8::,32,80,6;2001:db9::,32,443,17;2001:db8:1::,32,80,6"},
        {10964, 2, "1,a;@@@1,b"}, {10011, 1, SUBNETS}, {10011, 2, "2001:db8::,32;2001:db8:1::,32"},
        {10014, 1, "10.0.0.1,80,6,web;10.0.0.1,80,6,www"}, {10014, 2, "2001:db8::1,80,6,web;2001:db8::1,80,6,www"},
        {10014, 3, SUBNETS}, {10014, 4, "2001:db8::,32;2001:db8:1::,32"},
        {10017, 1, "10.0.0.1,80,6,web;10.0.0.1,80,6,www"}, {10017, 2, "2001:db8::1,80,6,web;2001:db8::1,80,6,www"},
        {10040, 2, SUBNETS}, {10040, 3, "16777216,16777471;16777471,16778239"},
        {10967, 1, "10.0.0.1,a;@@@10.0.0.1,b"}, {10967, 2, "16777216,16777471;16777471,16778239"},
        {10053, 2, "10.0.0.0,10.0.0.255;10.0.0.255,10.0.1.0"}, {10052, 1, "10.0.0.1,a;@@@10.0.0.1,b"},
        {10567, 2, SUBNETS}, {10180, 1, "10.0.0.1,10.0.1.1,7;10.0.0.1,10.0.1.1,007"}, {10180, 3, SUBNETS},
    };

    @Test
    void packageValidatorsLoadedAndApplied() throws Exception {
        Http admin = Http.admin();
        // The package also defines rule module 10002 with two integer custom parameters, Rate and
        // Sampling expiry, whose update is checked at the end of the test.
        ModulePackage pkg = new ModulePackage(2501, "plugin-job validators")
                .rule(10002, "plugin-job sampling", false, kron(1, "Sampling collection", 10, 600, 60)
                        + customParams(intParam("int32CustomParam", 1, "Rate", 1, 100, 10),
                                intParam("int32CustomParam", 2, "Sampling expiry", 1, 86400, 120)));
        // Each listed module name gets "_service" appended and is added to the package as a
        // validator.
        for (String module : List.of("001", "003", "004", "005", "006", "007", "008", "009", "010", "011", "012",
                "013", "014", "015")) {
            pkg.validator(module + "_service");
        }
        HttpResponse<String> upload = admin.upload("/nfirapi/rulesets", "ruleSetFile", "j25.zip", pkg.zip());
        // The body supplier lets a failed status assertion show what the server answered.
        assertEquals(201, upload.statusCode(), upload::body);

        ICustomValidatorsService validators = Launcher.get().spring().getBean(ICustomValidatorsService.class);
        // Every jar checked below must lie under this directory.
        Path dir = Path.of(validators.getValidatorsDir());
        for (Object[] c : REJECTING) {
            // Each entry gives a module id and a watch list id; the assertion that follows fails
            // if the service has no validator for that pair.
            IWatchListValidator v = validators.getWLValidator((int) c[0], (int) c[1]);
            assertNotNull(v, c[0] + "/" + c[1]);
            // The cast expects each validator class to come from a URLClassLoader; its first URL
            // is the jar path that must lie in the validators directory and contain the package
            // number 2501.
            String jar = ((URLClassLoader) v.getClass().getClassLoader()).getURLs()[0].getPath();
            assertTrue(Path.of(jar).startsWith(dir) && jar.contains("2501-validators-0"), jar);
            // dataSet splits the string into records and columns, so SUBNETS becomes two records
            // of two values each.
            assertThrows(WatchListException.class, () -> v.validate(dataSet((String) c[2])), c[0] + "/" + c[1]);
        }
        // a package whose data set the loaded 005 validator refuses when it is assigned
        HttpResponse<String> refusedSet = admin.upload("/nfirapi/rulesets", "ruleSetFile", "j25b.zip",
                new ModulePackage(2502, "plugin-job subnets").rule(10011, "plugin-job subnets", false,
                        watchLists(watchList(1, "Subnets", "8:4:ip", "9:1:mask")))
                        .dataSet(10011, 1, "10.0.0.0,8\n10.1.0.0,8\n").zip());
        assertEquals(500, refusedSet.statusCode(), refusedSet::body);
        assertTrue(refusedSet.body().contains("Duplicate subnet: 10.0.0.0/8 and 10.1.0.0/8"), refusedSet::body);

        // 003 and 014: threat feeds of one address merged before the data set is saved
        for (int[] c : new int[][] {{10062, 17}, {10062, 29}, {10051, 1}}) {
            IWatchListValidator v = validators.getWLValidator(c[0], c[1]);
            // Watch list 29 gets IPv6 rows and the other two get IPv4 rows; each set holds two
            // records of one address with different names and numbers.
            DataSetDto ds = dataSet(c[1] == 29 ? "2001:db8::2,beta,3;2001:db8::2,alpha,1" : "10.0.0.2,beta,3;10.0.0.2,alpha,1");
            TemplateDto tmpl = new TemplateDto();
            // The template has three fields, one per column of the rows above.
            tmpl.setFields(List.of(new TemplateField(null, 0), new TemplateField(null, 8), new TemplateField(null, 8)));
            ds.setTemplate(new WatchListTemplate(tmpl));
            v.validate(ds);
            // validate runs first, and beforeSave then runs on the same data set; after beforeSave
            // the two records must have become one.
            v.beforeSave(null, ds);
            assertEquals(1, ds.getDataRecords().size(), c[0] + "/" + c[1]);
        }

        // 013: the rule module validator of 10002 on its update
        String pm = "/nfirapi/rulemodules/10002";
        // Both PUT bodies below carry the id read from the module's current state.
        long id = Http.json(admin.get(pm)).path("id").asLong();
        HttpResponse<String> refused = admin.send("PUT", pm, "{\"id\":" + id + ",\"customParams\":[{\"id\":1,"
                + "\"value\":\"10\"},{\"id\":2,\"value\":\"60\"}]}");
        // With a Rate of 10, a Sampling expiry of 60 is refused here, while 61 is accepted below.
        assertEquals(500, refused.statusCode(), refused::body);
        assertTrue(refused.body().contains("Sampling expiry parameter should be greater than Sampling collection"),
                refused::body);
        // The accepted update returns the module, whose second custom parameter must now read 61.
        assertEquals("61", Http.json(admin.send("PUT", pm, "{\"id\":" + id + ",\"customParams\":[{\"id\":1,\"value\":\"10\"},"
                + "{\"id\":2,\"value\":\"61\"}]}")).at("/customParams/1/value").asText());
    }

    /**
     * Rows are split on ';' and values on ','; the limit -1 keeps trailing empty values, so "a,"
     * gives two values, the second one empty.
     */
    private static DataSetDto dataSet(String rows) {
        return new DataSetDto(Stream.of(rows.split(";")).map(r -> new DataRecordDto(r.split(",", -1)))
                .collect(Collectors.toList()));
    }
}
