package com.welvilin.iknowdoctor.util;

import static org.junit.Assert.assertEquals;

import com.welvilin.iknowdoctor.entity.FriendBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;

/** Rules the phone contact sync rests on: names come back DES-encrypted and are listed in pinyin order. */
public class ContactRulesTest {

	/** the key ContactActivity decrypts the returned names with */
	private static final String KEY = "DES_KEY_PLACEHOLDER";

	@Test
	public void desDecryptsNamesEncryptedWithTheCallersKey() throws Exception {
		// DESKeySpec reads only the first 8 bytes of the key, so only the first 8 UTF-8 bytes of
		// KEY matter. The cipher text travels as Base64.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))));
		String encrypted = java.util.Base64.getEncoder().encodeToString(cipher.doFinal("张三丰".getBytes("UTF-8")));

		assertEquals("张三丰", DESUtil.decrypt(encrypted, KEY));
		// another key or a name that was never encrypted comes back unchanged
		assertEquals(encrypted, DESUtil.decrypt(encrypted, "OTHER_KEY_12345"));
		// Neither "Anna" nor "李四" decrypts to a whole block, so both come back as they were.
		assertEquals("Anna", DESUtil.decrypt("Anna", KEY));
		assertEquals("李四", DESUtil.decrypt("李四", KEY));
	}

	@Test
	public void contactsSortByPinyinWithNonLettersFirst() {
		List<FriendBean> contacts = new ArrayList<FriendBean>();
		// "110报警" starts with a digit and is spelled with a leading "#". '#' sorts before every
		// letter.
		for (String name : new String[] { "张三", "王五", "Anna", "李四", "110报警", "李斯" }) {
			contacts.add(new FriendBean(name, "13800138000"));
		}
		Collections.sort(contacts, new PinyinComparator());

		List<String> names = new ArrayList<String>();
		for (FriendBean f : contacts) {
			names.add(f.getName());
		}
		// 李四 and 李斯 both spell "lisi". Collections.sort is stable, so they keep the order in which
		// they were added.
		assertEquals(Arrays.asList("110报警", "Anna", "李四", "李斯", "王五", "张三"), names);
		assertEquals("#110baojing", contacts.get(0).getSpell());
		assertEquals("anna", contacts.get(1).getSpell());

		// a name set after decryption is indexed by its new pinyin
		contacts.get(1).setName("周七");
		// The spelling is recomputed on setName, not fixed at construction.
		assertEquals("zhouqi", contacts.get(1).getSpell());
	}
}
