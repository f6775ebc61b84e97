/* Part of the Cocoa stand-in: loads a nib, here a plain text file in the resources (see README), with its owner
   as File's Owner. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSSelector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class NibLoader {
    Object owner;
    NSWindow window;
    LinkedHashMap<String, Field> outlets = new LinkedHashMap<>();

    /** Creates the window and the outlets, applies the nib's lines and hands the window to the controller. */
    static NSWindow load(String nibName, Object owner) {
        String path = NSBundle.mainBundle().pathForResource(nibName, "nib");
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Cannot load the nib " + nibName + ".nib", e);
        }
        NibLoader loader = new NibLoader();
        loader.owner = owner;
        loader.outlets = outletsOf(owner);
        ArrayList<String[]> properties = new ArrayList<>();
        loader.window = lines.stream().anyMatch(l -> l.trim().matches("window\\s*=\\s*NSPanel")) ? new NSPanel() : new NSWindow();
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.indexOf('=') < 0)
                continue;
            String left = line.substring(0, line.indexOf('=')).trim(), right = line.substring(line.indexOf('=') + 1).trim();
            if (left.contains("."))
                properties.add(new String[] {left.substring(0, left.indexOf('.')), left.substring(left.indexOf('.') + 1), right});
            else if (!left.equals("window"))
                loader.setOutlet(left, instantiate(classNamed(right)));
        }
        loader.window.nibOwner = owner;
        // Unlike Cocoa, where an outlet that the nib does not connect stays null, each outlet
        // still unset here whose name does not start with an underscore is filled by type. A
        // window outlet gets the nib's window, and a view, cell or drawer outlet gets a new
        // instance from its no-argument constructor. setOutlet then also adds a new view to the
        // content view.
        for (String name : loader.outlets.keySet()) {
            Class type = loader.outlets.get(name).getType();
            if (loader.outlet(name) != null || name.startsWith("_"))
                continue;
            if (NSWindow.class.isAssignableFrom(type))
                loader.setOutlet(name, loader.window);
            else if (NSView.class.isAssignableFrom(type) || NSCell.class.isAssignableFrom(type) || NSDrawer.class.isAssignableFrom(type))
                loader.setOutlet(name, instantiate(type));
            if (loader.outlet(name) instanceof NSDrawer)
                ((NSDrawer)loader.outlet(name)).parentWindow = loader.window;
        }
        if (owner instanceof NSWindowController) {
            ((NSWindowController)owner).window = loader.window;
            loader.window.windowController = owner;
        }
        NSApplication.sharedApplication().windows.add(loader.window);
        for (String[] property : properties)
            loader.apply(loader.resolve(property[0]), property[1], property[2]);
        return loader.window;
    }

    /** The owner's instance fields, its own class first. */
    static LinkedHashMap<String, Field> outletsOf(Object owner) {
        LinkedHashMap<String, Field> outlets = new LinkedHashMap<>();
        for (Class c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!outlets.containsKey(f.getName()) && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    outlets.put(f.getName(), f);
                }
        return outlets;
    }

    static Class classNamed(String name) {
        try {
            return Class.forName("com.apple.cocoa.application." + name);
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e2) {
                throw new IllegalStateException("Unknown class in nib: " + name);
            }
        }
    }

    static Object instantiate(Class type) {
        try {
            java.lang.reflect.Constructor constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + type.getName(), e);
        }
    }

    Object outlet(String name) {
        try {
            return outlets.get(name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the outlet, or keeps a nib object that no outlet names; a view goes into the content view, a table or
        text view inside a clip view inside a scroll view. */
    void setOutlet(String name, Object value) {
        try {
            if (outlets.containsKey(name))
                outlets.get(name).set(owner, value);
            else
                window.nibObjects.put(name, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (value instanceof NSTableView || value instanceof NSTextView) {
            NSScrollView scrollView = new NSScrollView();
            NSClipView clipView = new NSClipView();
            scrollView.addSubview(clipView);
            clipView.addSubview((NSView)value);
            window.contentView().addSubview(scrollView);
        } else if (value instanceof NSView) {
            window.contentView().addSubview((NSView)value);
        }
    }

    Object resolve(String name) {
        if (name.equals("owner"))
            return owner;
        if (name.equals("window"))
            return window;
        if (window.nibObjects.containsKey(name))
            return window.nibObjects.get(name);
        if (!outlets.containsKey(name))
            throw new IllegalStateException(owner.getClass().getName() + " has no outlet " + name);
        return outlet(name);
    }

    static NSView enclosing(NSView view) {
        return view.superview() instanceof NSClipView ? view.superview().superview() : view;
    }

    void apply(Object object, String key, String value) {
        String[] list = value.split("\\s*,\\s*");
        switch (key) {
        case "columns":
            ((NSTableView)object).columns.clear();
            for (String identifier : list) {
                NSTableColumn column = new NSTableColumn(identifier);
                column.headerCell().setStringValue(identifier);
                ((NSTableView)object).addTableColumn(column);
            }
            return;
        case "items":
            for (String item : list)
                if (object instanceof NSTabView)
                    ((NSTabView)object).addTabViewItem(new NSTabViewItem(item));
                else
                    ((NSPopUpButton)object).addItem(item);
            return;
        case "cells":
            NSMatrix matrix = (NSMatrix)object;
            for (int tag = 0; tag < list.length; tag++) {
                boolean named = outlets.containsKey(list[tag]) || window.nibObjects.containsKey(list[tag]);
                NSCell cell = named ? (NSCell)resolve(list[tag]) : new NSButtonCell();
                if (!named)
                    cell.setTitle(list[tag]);
                cell.setTag(tag);
                matrix.cells.add(cell);
            }
            matrix.selectCellWithTag(0);
            return;
        case "superview": // a view, a drawer, or a tab as "tabView:label"
            Object superview = resolve(value.split(":")[0]);
            NSView target = superview instanceof NSDrawer ? ((NSDrawer)superview).contentView() : (NSView)superview;
            if (value.contains(":"))
                for (Object item : ((NSTabView)superview).items)
                    if (((NSTabViewItem)item).label().equals(value.substring(value.indexOf(':') + 1)))
                        target = ((NSTabViewItem)item).view;
            target.addSubview(enclosing((NSView)object));
            return;
        }
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : object.getClass().getMethods())
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                try {
                    m.invoke(object, convert(value, m.getParameterTypes()[0]));
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot set " + key + " of " + object, e);
                }
            }
        Field field = outletsOf(object).get(key); // an outlet of a nib-made object
        if (field == null)
            throw new IllegalStateException(object.getClass().getName() + " has no property " + key);
        try {
            field.set(object, convert(value, field.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Object convert(String value, Class type) {
        if (type == Integer.TYPE)
            return Integer.parseInt(value);
        if (type == Boolean.TYPE)
            return value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("true") || value.equals("1");
        if (type == Float.TYPE)
            return Float.parseFloat(value);
        if (type == Double.TYPE)
            return Double.parseDouble(value);
        if (type == String.class)
            return value;
        if (type == NSSelector.class)
            return new NSSelector(value.endsWith(":") ? value.substring(0, value.length() - 1) : value, new Class[1]);
        return value.equals("owner") || value.equals("window") || outlets.containsKey(value) || window.nibObjects.containsKey(value)
            ? resolve(value) : value;
    }
}
