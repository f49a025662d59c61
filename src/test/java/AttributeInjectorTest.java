import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.teltatec.pd.plugin.AttributeInjector;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.args.ArgumentException;
import org.junit.Test;

public class AttributeInjectorTest {

	/**
	 * Returns the same Entry object the plug-in edited in place, because add routes the plug-in's
	 * changes to it.
	 */
	private static Entry added(AttributeInjector plugin, String... ldif) throws Exception {
		Entry entry = new Entry(ldif);
		DirectoryServerStandIn.add(plugin, entry);
		return entry;
	}

	@Test
	public void injectsAttributeIntoEntriesThatLackIt() throws Exception {
		AttributeInjector plugin = new AttributeInjector();
		plugin.initializePlugin(null, null, DirectoryServerStandIn.configure(plugin, "attribute-type=description", "attribute-value=injected", "attribute-value=second"));

		Entry lacking = added(plugin, "dn: cn=a,dc=example", "cn: a");
		assertArrayEquals(new String[] { "injected", "second" }, lacking.getAttributeValues("description"));

		// An entry that already has the attribute keeps only its own value, so nothing is injected
		// or merged.
		Entry having = added(plugin, "dn: cn=b,dc=example", "cn: b", "description: own");
		assertArrayEquals(new String[] { "own" }, having.getAttributeValues("description"));
	}

	@Test
	public void reconfigurationReplacesInjectedAttribute() throws Exception {
		AttributeInjector plugin = new AttributeInjector();
		plugin.initializePlugin(null, null, DirectoryServerStandIn.configure(plugin, "attribute-type=description", "attribute-value=old"));
		// Reconfiguring to attribute l must drop the old description setting entirely, as the
		// later hasAttribute check confirms.
		assertEquals(ResultCode.SUCCESS, plugin.applyConfiguration(null, DirectoryServerStandIn.configure(plugin, "attribute-type=l", "attribute-value=new"), null, null));

		Entry entry = added(plugin, "dn: cn=a,dc=example", "cn: a");
		assertArrayEquals(new String[] { "new" }, entry.getAttributeValues("l"));
		assertFalse(entry.hasAttribute("description"));
	}

	@Test
	public void rejectsInvalidConfiguration() {
		AttributeInjector plugin = new AttributeInjector();
		// A space in the type name, and a missing attribute-value, are each expected to fail while
		// parsing, before any initialization.
		assertThrows(ArgumentException.class, () -> DirectoryServerStandIn.configure(plugin, "attribute-type=bad name", "attribute-value=x"));
		assertThrows(ArgumentException.class, () -> DirectoryServerStandIn.configure(plugin, "attribute-type=description"));
	}

}
