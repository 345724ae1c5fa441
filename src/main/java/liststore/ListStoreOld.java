package liststore;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.SyncFailedException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

public class ListStoreOld {

	Charset utf8 = Charset.forName("UTF-8");
	String rootPath;
	Settings settings;

	Map<Class, XmlAndFileHandler> maps = new HashMap<Class, XmlAndFileHandler>();
	public boolean removeIllegalXmlChars = true;

	public static ListStoreOld Create(String rootPath) {
		return Create(rootPath, new Settings());
	}

	public static ListStoreOld Create(String rootPath, Settings settings) {
		return new ListStoreOld(rootPath, settings);
	}

	private ListStoreOld(String rootPath, Settings settings) {
		this.rootPath = rootPath;
		this.settings = settings;
		new File(rootPath).mkdirs();
	}

	public void close() throws IOException {
		for (XmlAndFileHandler handler : maps.values()) {
			handler.close();
		}
	}

	private XmlAndFileHandler get(Class<?> clazz) throws JAXBException {
		if (maps.containsKey(clazz)) {
			return maps.get(clazz);
		}
		XmlAndFileHandler handler = new XmlAndFileHandler(rootPath, clazz);
		maps.put(clazz, handler);
		return handler;
	}

	public <T> void fsync(Class<T> clazz) throws SyncFailedException, IOException {
		if (maps.containsKey(clazz)) {
			maps.get(clazz).fsync();
		}
	}

	public <T> int getFileWrites(Class<T> clazz) {
		if (!maps.containsKey(clazz)) {
			return 0;
		}
		return maps.get(clazz).fileWrites;
	}

	public <T> Path getCurrentPath(Class<T> clazz) {
		if (!maps.containsKey(clazz)) {
			return null;
		}
		return maps.get(clazz).getPath();
	}

	public <T> T loadSingle(Class<T> clazz) throws Exception {
		List<T> list = get(clazz).load();
		if (list.size() == 0) {
			return null;
		}

		if (list.size() == 1) {
			return list.get(0);
		}

		throw new Exception("Cannot load single. " + list.size() + " elements found");
	}

	public <T> List<T> load(Class<T> clazz) throws ListStoreException {
		try {
			return get(clazz).load();
		} catch (IOException ex) {
			throw new ListStoreException("Could not load from disk", ex);
		} catch (JAXBException ex) {
			throw new ListStoreException("Could not serialize to XML", ex);
		}
	}

	public <T> boolean saveSingle(T entity) throws ListStoreException {
		List<T> list = new ArrayList<T>();
		list.add(entity);
		return save(list, (Class<T>) entity.getClass());
	}

	public <T> boolean save(List<T> list, Class<T> clazz) throws ListStoreException {
		try {
			Marshaller marshaller = get(clazz).jaxb.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

			QName qName = new QName("items");
			Wrapper<T> wrapper = new Wrapper<T>(list);
			JAXBElement<Wrapper<T>> jaxbElement = new JAXBElement<Wrapper<T>>(qName, (Class<Wrapper<T>>) wrapper.getClass(), wrapper);

			StringWriter sw = new StringWriter();
			marshaller.marshal(jaxbElement, sw);
			String xml = sw.toString();

			if (removeIllegalXmlChars) {
				String xml10pattern = "[^" + "\u0009\r\n" + "\u0020-\uD7FF" + "\uE000-\uFFFD" + "\ud800\udc00-\udbff\udfff" + "]";
				xml = xml.replaceAll(xml10pattern, "");
			}

			return get(clazz).write(xml.getBytes(utf8), settings);
		} catch (JAXBException ex) {
			throw new ListStoreException("Could not serialize to XML", ex);
		} catch (IOException ex) {
			throw new ListStoreException("Could not save to disk", ex);
		}
	}
}
