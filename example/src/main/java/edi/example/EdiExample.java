/*
 * Loads a config and, for each X12 or EDIFACT connector bean it defines, reads the EDI file named
 * by the second argument. It prints the resulting map as an indented tree, then writes the map
 * back as EDI to standard output. X12 writes go through a WriteMessageProcessor that takes the map
 * from the event payload, while EDIFACT writes call the module's write directly.
 */
package edi.example;

import com.lanteren.df.edi.schema.EdiSchema;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.transport.OutputHandler;
import org.mule.host.LocalMuleContext;
import org.mule.host.LocalMuleEvent;
import org.mule.host.XmlConfigLoader;
import org.mule.modules.edi.edifact.EdifactEdiModule;
import org.mule.modules.edi.x12.X12EdiModule;
import org.mule.modules.edi.x12.processors.WriteMessageProcessor;

/**
 * Plays the host for the connectors: loads a config, reads an EDI file with the configured
 * connector, prints the map read, then writes that map back and prints the EDI text.
 * Arguments: the config (a file, or a class path resource such as x12-config.xml) and the EDI file.
 */
public class EdiExample {

    public static void main(String[] args) throws Exception {
        LocalMuleContext context = new LocalMuleContext();
        for (Map.Entry<String, Object> bean : new XmlConfigLoader(context).load(args[0]).entrySet()) {
            // The file is opened again for each bean because a read consumes the stream. Beans of
            // other types open and close it without using it.
            InputStream in = new FileInputStream(args[1]);
            try {
                if (bean.getValue() instanceof X12EdiModule) {
                    Map<String, Object> map = ((X12EdiModule) bean.getValue()).read(in, new LocalMuleEvent(in));
                    print(map, "");
                    // The processor finds the module by its bean name and gets the map from the
                    // event payload through the #[payload] expression; start is called before
                    // process.
                    WriteMessageProcessor writer = new WriteMessageProcessor("write");
                    writer.setMuleContext(context);
                    writer.setModuleObject(bean.getKey());
                    writer.setMap("#[payload]");
                    writer.start();
                    MuleEvent event = writer.process(new LocalMuleEvent(map));
                    ((OutputHandler) event.getMessage().getPayload()).write(event, System.out);
                } else if (bean.getValue() instanceof EdifactEdiModule) {
                    EdifactEdiModule module = (EdifactEdiModule) bean.getValue();
                    MuleEvent event = new LocalMuleEvent(in);
                    Map<String, Object> map = module.read(in, event);
                    print(map, "");
                    // The same event serves for reading and writing. As in the module tests, the
                    // nulls leave the UNB values to the module's own settings.
                    module.write(map, null, null, null, null, null, null, null, null, event).write(event, System.out);
                }
            } finally {
                in.close();
            }
        }
        System.out.flush();
    }

    /**
     * Prints a map read by a connector, one value a line, nested maps and lists indented.
     */
    private static void print(Object value, String indent) {
        // Anything that is not a Map is cast to List. Only maps and lists arrive here, because
        // main passes the read map and the other overload handles leaf values.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                print(indent + entry.getKey() + ":", entry.getValue(), indent);
            }
        } else {
            for (Object item : (List<?>) value) {
                print(indent + "-", item, indent);
            }
        }
    }

    private static void print(String head, Object value, String indent) {
        if ((value instanceof Map) || (value instanceof List)) {
            System.out.println(head);
            print(value, indent + "  ");
        } else if (value instanceof Calendar) {
            // Dates print as year-month-day hour:minute.
            System.out.println(head + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(((Calendar) value).getTime()));
        } else if (value instanceof EdiSchema.Structure) {
            // A schema structure prints only its ident.
            System.out.println(head + " " + ((EdiSchema.Structure) value).ident());
        } else {
            System.out.println(head + " " + value);
        }
    }
}
