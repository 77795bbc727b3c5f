package com.f1j.ooxml;

import com.f1j.util.Disposable;
import com.f1j.util.enums.EnumAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of reader and writer contexts. A context belongs to one package and one part path, and
 * owns the contexts and other disposables made for it, which it disposes with itself, the last
 * added first.
 */
public abstract class AbstractContext implements Disposable {

    private final PackageRW m_packageRW;
    private List<Disposable> m_disposables = null;

    protected AbstractContext(PackageRW packageRW) {
        m_packageRW = packageRW;
    }

    public PackageRW getPackageRW() {
        return m_packageRW;
    }

    /**
     * @return the absolute path of the part this context reads or writes.
     */
    public abstract String getPath();

    /**
     * Registers an object to be disposed with this context.
     */
    protected void addDisposable(Disposable disposable) {
        if (m_disposables == null)
            m_disposables = new ArrayList<Disposable>();
        m_disposables.add(disposable);
    }

    public void dispose() {
        if (m_disposables != null) {
            final List<Disposable> disposables = m_disposables;
            m_disposables = null;
            for (int i = disposables.size() - 1; i >= 0; --i)
                disposables.get(i).dispose();
        }
    }

    public <E extends Enum> EnumAdapter<E> getEnumAdapter(Class<E> enumClass, int version) {
        return m_packageRW.getEnumAdapter(enumClass, version);
    }

    public <E extends Enum> EnumAdapter<E> getEnumAdapter(Class<E> enumClass, String defaultValue) {
        return m_packageRW.getEnumAdapter(enumClass, defaultValue);
    }

    public <E extends Enum> EnumAdapter<E> getEnumAdapter(E instance) {
        return m_packageRW.getEnumAdapter(instance);
    }
}
