package com.f1j.calc;

import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.StringToken;
import com.f1j.util.WeightTableBase;

import java.util.ArrayList;

/**
 * The built-in functions with their names in one language, ordered by the parse weight of the
 * names' first characters, which is the order the parser searches them in. A name comes from the
 * engine's resources; where these have none, and for the internal locales, the US name is used.
 */
public class FuncLists {
    public Func[] m_builtInFuncs;
    public StringToken[] m_builtInNames;
    private final int m_lcid;
    private final WeightTableBase m_wt;

    private static final ArrayList<FuncLists> s_cache = new ArrayList<FuncLists>();

    private FuncLists(Group group, int lcid) {
        m_lcid = lcid;
        m_wt = group.getWeightTable();
        Resources rsc = Locale.isAnyInternalLocale(lcid) ? null : Resources.getResources(group, lcid);
        ArrayList<Func> funcs = new ArrayList<Func>();
        for (int i = 0; i < Func.m_funcs.length; i++) {
            Func func = Func.m_funcs[i];
            if (func != null && func.m_eFuncNum != 255 && func.m_nameUS.length > 0)
                funcs.add(func);
        }
        int n = funcs.size();
        m_builtInFuncs = new Func[n];
        m_builtInNames = new StringToken[n];
        for (int i = 0; i < n; i++) {
            Func func = funcs.get(i);
            String name = rsc == null ? null : rsc.getString(func.m_nIDLocal);
            m_builtInFuncs[i] = func;
            m_builtInNames[i] = (name == null || name.length() == 0)
                    ? new StringToken(m_wt, func.m_nameUS) : new StringToken(m_wt, name);
        }
        // insertion sort by first weight; the list is short and mostly in order already
        for (int i = 1; i < n; i++) {
            StringToken name = m_builtInNames[i];
            Func func = m_builtInFuncs[i];
            int j = i;
            for (; j > 0 && m_builtInNames[j - 1].m_weights[0] > name.m_weights[0]; j--) {
                m_builtInNames[j] = m_builtInNames[j - 1];
                m_builtInFuncs[j] = m_builtInFuncs[j - 1];
            }
            m_builtInNames[j] = name;
            m_builtInFuncs[j] = func;
        }
    }

    public static FuncLists getFuncLists(Group group) {
        return getFuncLists(group, group.getUILocale());
    }

    /**
     * The lists for the language lcid, made once for each weight table and language.
     */
    public static FuncLists getFuncLists(Group group, int lcid) {
        WeightTableBase wt = group.getWeightTable();
        synchronized (s_cache) {
            for (int i = 0; i < s_cache.size(); i++) {
                FuncLists fl = s_cache.get(i);
                if (fl.m_lcid == lcid && fl.m_wt == wt)
                    return fl;
            }
            FuncLists fl = new FuncLists(group, lcid);
            s_cache.add(fl);
            return fl;
        }
    }

    /**
     * The name of a function in this language; the US name for one that isn't in the lists.
     */
    char[] getName(Func func) {
        for (int i = 0; i < m_builtInFuncs.length; i++)
            if (m_builtInFuncs[i] == func)
                return m_builtInNames[i].m_chars;
        return func.m_nameUS;
    }
}
