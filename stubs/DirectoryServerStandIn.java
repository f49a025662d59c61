/*
 * Stands in for the Directory Server: it loads and configures the plug-in, and hands it each LDIF
 * entry from standard input as an add request, printing the entry as it would be added.
 */

import com.teltatec.pd.plugin.AttributeInjector;
import com.unboundid.directory.sdk.common.operation.UpdatableAddRequest;
import com.unboundid.directory.sdk.common.types.UpdatableEntry;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.args.ArgumentException;
import com.unboundid.util.args.ArgumentParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryServerStandIn {

	public static void main(String[] args) throws Exception {
		AttributeInjector plugin = new AttributeInjector();
		System.err.println(plugin.getExtensionName() + ": " + String.join(" ", plugin.getExtensionDescription()));
		plugin.initializePlugin(null, null, configure(plugin, args));

		LDIFReader reader = new LDIFReader(System.in);
		for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
			add(plugin, entry);
			System.out.println(entry.toLDIFString());
		}
	}

	// Each extension argument comes as name=value and is parsed as --name value.
	public static ArgumentParser configure(AttributeInjector plugin, String... arguments) throws ArgumentException {
		ArgumentParser parser = new ArgumentParser("attribute-injector", "Attribute Injector extension arguments");
		plugin.defineConfigArguments(parser);
		List<String> options = new ArrayList<>();
		for (String argument : arguments) {
			Collections.addAll(options, ("--" + argument).split("=", 2));
		}
		parser.parse(options.toArray(new String[0]));
		return parser;
	}

	// The entry's methods go to the LDAP SDK's Entry method of the same name and parameter types.
	public static void add(AttributeInjector plugin, Entry entry) {
		UpdatableEntry updatableEntry = proxy(UpdatableEntry.class, (proxy, method, args) ->
				Entry.class.getMethod(method.getName(), method.getParameterTypes()).invoke(entry, args));
		UpdatableAddRequest request = proxy(UpdatableAddRequest.class, (proxy, method, args) -> {
			if ("getEntry".equals(method.getName())) {
				return updatableEntry;
			}
			throw new UnsupportedOperationException(method.getName());
		});
		plugin.doPreParse(null, request, null);
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

}
