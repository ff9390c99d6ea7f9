/*
 * Checks ConfigLoader against a local KeeperServer that serves the /keeper test resources on a
 * free port. Each test starts with no application-auto_generated.yml in the runtime path, so a
 * file found afterwards was written by that test's loads. The tests cover merging keeper config
 * and writing it out, the rewritten Spring arguments, and the local and combine policies. They
 * also cover falling back to the written file when the keeper is unreachable, the messages for bad
 * requests, and the dotted-name map helpers.
 */
package com.nd.sdp.im.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nd.sdp.im.common.TestServices;
import com.nd.sdp.im.stubs.KeeperServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * J5: config loading from the keeper stand-in, with the local, remote and combine policies.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ConfigLoaderTest {
	private static KeeperServer keeper;
	private static String keeperArg;
	private static final File generated = new File(ConfigLoader.getRuntimePath(), "application-auto_generated.yml");

	@BeforeClass
	public static void startKeeper() throws Exception {
		keeper = new KeeperServer(new File(ConfigLoaderTest.class.getResource("/keeper").toURI()), 0);
		keeperArg = "--sdp.im.keeper.url=http://127.0.0.1:" + keeper.getPort() + "/";
	}

	@AfterClass
	public static void stopKeeper() {
		keeper.stop();
	}

	@Before
	public void noEarlierFile() {
		generated.delete();
	}

	// A port that was just freed and has no listener, so every request to this keeper URL fails.
	private static String keeperDown() throws Exception {
		return "--sdp.im.keeper.url=http://127.0.0.1:" + TestServices.freePort() + "/";
	}

	private static HashMap load(String svc, String... args) throws Exception {
		HashMap map = new HashMap();
		ConfigLoader.loadConfig(args, svc, map);
		return map;
	}

	// Passes only when loading throws with exactly this message; fail's AssertionError is not an
	// Exception, so it escapes the catch.
	private static void assertFails(String message, String svc, String... args) {
		try {
			load(svc, args);
			fail("loaded without " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static Map written() throws Exception {
		InputStream in = new FileInputStream(generated);
		Map written = (Map) new Yaml(new SafeConstructor()).load(in);
		in.close();
		return written;
	}

	@Test
	public void remoteConfigIsMergedAndWritten() throws Exception {
		HashMap map = new HashMap();
		String[] args = ConfigLoader.loadConfig(new String[] { keeperArg, "--sdp.im.env=develop", "--spring.profiles.active=dev" },
				"disp", map);
		assertEquals("svcenv", ConfigLoader.getProperty(map, "common.level"));
		assertEquals("env", ConfigLoader.getProperty(map, "common.kept"));
		// Numbers keep their YAML type, so port is the integer 3000. common.local, which only the
		// local config sets, is absent under the default policy.
		assertEquals(3000, ((Map) map.get("common")).get("port"));
		assertNull(ConfigLoader.getProperty(map, "common.local"));
		assertEquals("exchange=disp,queue=disp,addr={im}", ConfigLoader.getProperty(map, "mq.consume"));

		Map written = written();
		// Several produce declarations end up in one space-separated string, the form
		// MQReactorServer splits on. The note value, holding a colon and '#', must come back as a
		// plain string.
		assertEquals("exchange=disp,addr={im},svc=disp exchange=sync,addr={im},svc=sync",
				((Map) written.get("mq")).get("produce"));
		assertEquals("exchange=disp,queue=disp,addr={im}", ((Map) written.get("mq")).get("consume"));
		assertEquals("svcenv", ((Map) written.get("common")).get("level"));
		assertEquals("x: y #z", ((Map) written.get("common")).get("note"));
		assertEquals("127.0.0.1:5672", ((Map) written.get("im")).get("addrs"));

		// The returned arguments point Spring at the written file, append auto_generated to the
		// given dev profile, and keep the original keeper argument.
		List<String> newArgs = Arrays.asList(args);
		assertTrue(newArgs.contains("--spring.config.location=" + generated.getPath()));
		assertTrue(newArgs.contains("--spring.profiles.active=dev,auto_generated"));
		assertTrue(newArgs.contains(keeperArg));
	}

	@Test
	public void localPolicyReadsOnlyLocalFiles() throws Exception {
		File local = File.createTempFile("local", ".yml");
		FileWriter w = new FileWriter(local);
		w.write("common:\n    file: local\n");
		w.close();
		// With the local policy the unreachable keeper does not matter. Values come from the
		// classpath config and from the file named in spring.config.location, and with no profile
		// given the list is auto_generated alone.
		String[] args = { keeperDown(), "--sdp.im.env=develop", "--sdp.im.config.policy=local",
				"--spring.config.location=" + local.getPath() };
		HashMap map = new HashMap();
		List<String> newArgs = Arrays.asList(ConfigLoader.loadConfig(args, "disp", map));
		assertEquals("classpath", ConfigLoader.getProperty(map, "common.level"));
		assertEquals("local", ConfigLoader.getProperty(map, "common.file"));
		assertTrue(newArgs.contains("--spring.config.location=" + generated.getPath()));
		assertTrue(newArgs.contains("--spring.profiles.active=auto_generated"));
		local.delete();
	}

	@Test
	public void combinePolicyReadsBothAndTheKeeperWins() throws Exception {
		// combine reads both sources; common.level is set in both and takes the keeper's value,
		// while common.local exists only locally.
		HashMap map = load("disp", keeperArg, "--sdp.im.env=develop", "--sdp.im.config.policy=combine");
		assertEquals("classpath", ConfigLoader.getProperty(map, "common.local"));
		assertEquals("svcenv", ConfigLoader.getProperty(map, "common.level"));
	}

	@Test
	public void keeperDownUsesTheEarlierFileOrFails() throws Exception {
		// The order matters. With no earlier file an unreachable keeper fails; one successful load
		// then writes the file, and the next unreachable load reads its values back.
		assertFails("get config error", "disp", keeperDown(), "--sdp.im.env=develop");
		load("disp", keeperArg, "--sdp.im.env=develop");
		HashMap map = load("disp", keeperDown(), "--sdp.im.env=develop");
		assertEquals("svcenv", ConfigLoader.getProperty(map, "common.level"));
	}

	@Test
	public void accessWithoutItsEnvConfigReadsTheEarlierFile() throws Exception {
		File folder = Files.createTempDirectory("keeper").toFile();
		File common = new File(folder, "env/develop");
		common.getParentFile().mkdirs();
		Files.copy(new File(ConfigLoaderTest.class.getResource("/keeper/env/develop").toURI()).toPath(), common.toPath());
		File access = new File(folder, "svctype/access/env/develop");
		access.getParentFile().mkdirs();
		String consume = "exchange=access,queue=access,addr={im}";
		FileWriter w = new FileWriter(access);
		w.write("mq:\n    access_consume: " + consume + "\n");
		w.close();
		KeeperServer own = new KeeperServer(folder, 0);
		String arg = "--sdp.im.keeper.url=http://127.0.0.1:" + own.getPort() + "/";
		try {
			// For access, mq.access_consume must surface as mq.consume. Once the access file is
			// deleted, the value has to come from the file the first load wrote, which also keeps
			// the access_consume key.
			assertEquals(consume, ConfigLoader.getProperty(load("access", arg, "--sdp.im.env=develop"), "mq.consume"));
			access.delete();
			HashMap map = load("access", arg, "--sdp.im.env=develop");
			assertEquals(consume, ConfigLoader.getProperty(map, "mq.consume"));
			assertEquals(consume, ((Map) written().get("mq")).get("access_consume"));
		} finally {
			own.stop();
		}
	}

	@Test
	public void badRequestsFail() throws Exception {
		// The shared keeper has no access env config and no earlier file exists, so access fails.
		// A missing or unknown env and an unknown service type each fail with their own message.
		assertFails("get access config error", "access", keeperArg, "--sdp.im.env=develop");
		assertFails("unkown env", "disp", keeperArg, "--sdp.im.env=nope");
		assertFails("unkown env", "disp", keeperArg);
		assertFails("unkown svctype", "nope", keeperArg, "--sdp.im.env=develop");
	}

	@Test
	public void nestedProperties() {
		HashMap map = new HashMap();
		HashMap mq = new HashMap();
		mq.put("a", "1");
		map.put("mq", mq);
		assertEquals("1", ConfigLoader.getProperty(map, "mq.a"));
		// getProperty gives null for a path through a non-map value and for a key whose value is a
		// map. setProperty writes only into an existing map, so redis is never created.
		assertNull(ConfigLoader.getProperty(map, "mq.a.b"));
		assertNull(ConfigLoader.getProperty(map, "mq"));
		assertTrue(ConfigLoader.setProperty(map, "mq.b", "2"));
		assertEquals("2", ConfigLoader.getProperty(map, "mq.b"));
		assertFalse(ConfigLoader.setProperty(map, "redis.b", "2"));
		assertFalse(map.containsKey("redis"));

		HashMap combine = new HashMap();
		HashMap mq2 = new HashMap();
		mq2.put("a", "3");
		combine.put("mq", mq2);
		combine.put("top", "x");
		// combineProperty merges nested maps key by key: mq.a is overwritten with 3, mq.b is kept,
		// and the new top-level key is added.
		ConfigLoader.combineProperty(map, combine);
		assertEquals("3", ConfigLoader.getProperty(map, "mq.a"));
		assertEquals("2", ConfigLoader.getProperty(map, "mq.b"));
		assertEquals("x", ConfigLoader.getProperty(map, "top"));
	}
}
