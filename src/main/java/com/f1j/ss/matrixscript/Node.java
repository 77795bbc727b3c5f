/*
 * Builds a tree of named sections and leaves from a template and turns it into output. addBranch
 * and addLeaf grow the tree along a dotted path, rejecting reserved words and duplicate names.
 * build runs each leaf's commands once through the output sheet's invoker, passes the leaf's data
 * list to its enclosing section, and prunes sections without required data; write then emits the
 * surviving leaves in child order. createSiblingClone duplicates sections for repeated output, and
 * findSectionNodes and findLeafNodes locate nodes by path starting from any node.
 */
package com.f1j.ss.matrixscript;

import java.util.ArrayList;
import java.util.Iterator;

public class Node {
    private final Template m_template;
    /**
     * Child order is output order; a node with no children counts as a leaf.
     */
    private final ArrayList m_children;
    private final ArrayList m_namedRanges;
    /**
     * Pending commands of a leaf; buildLeaf sets it to null once they have run, so a second build
     * skips them.
     */
    private ArrayList m_commands;
    private Node m_parent;
    private ArrayList m_dataList;
    private String m_name;
    /**
     * Names from the root down to this node; the root and unnamed nodes add no entry. It is fixed
     * at construction and compared element-wise in findSectionNodes.
     */
    private String[] m_path;
    /**
     * Template offset used for error reporting; -1 for the root and for intermediate sections
     * created by addBranch.
     */
    private int m_srcOffset;
    private int m_dstOffset;
    private int m_size;
    private Token m_mergeKeyToken;

    Node(Template template) {
        this.m_template = template;
        this.m_parent = null;
        this.m_dataList = new ArrayList(3);
        this.m_name = null;
        this.m_path = new String[0];
        this.m_srcOffset = -1;
        this.m_children = new ArrayList();
        this.m_commands = new ArrayList();
        this.m_namedRanges = new ArrayList(3);
    }

    /**
     * The data and command lists are shallow-cloned, so later adds to this node's lists do not
     * reach the caller's lists. A null command list is kept as null, and buildLeaf then runs
     * nothing for this node.
     */
    Node(Template template, String string, Node node, ArrayList arrayList, ArrayList arrayList2, int n) {
        this.m_template = template;
        this.m_name = string;
        this.m_parent = node;
        if (arrayList != null) {
            this.m_dataList = (ArrayList)arrayList.clone();
        } else {
            this.m_dataList = new ArrayList(3);
        }
        this.m_commands = arrayList2 == null ? null : (ArrayList)arrayList2.clone();
        this.m_srcOffset = n;
        this.m_children = new ArrayList();
        // The path is computed from the parent chain as it stands now, so the parent must already
        // hold its final path.
        ArrayList arrayList3 = this.getPath();
        this.m_path = (String[])arrayList3.toArray(new String[0]);
        this.m_namedRanges = new ArrayList(3);
    }

    /**
     * Returns a fresh list on every call, so the caller may append to it; for root, "a", "b" it
     * yields ["a", "b"].
     */
    private ArrayList getPath() {
        ArrayList arrayList;
        if (this.m_parent != null) {
            arrayList = this.m_parent.getPath();
            if (this.m_name != null) {
                arrayList.add(this.m_name);
            }
        } else {
            arrayList = new ArrayList();
        }
        return arrayList;
    }

    /**
     * Deep-copies the subtree with the same data, commands and size, but not the output offset,
     * named ranges or merge key. Each child copy is re-parented to the new node.
     */
    Node copy() {
        Node node = new Node(this.m_template, this.m_name, this.m_parent, this.m_dataList, this.m_commands, this.m_srcOffset);
        node.m_size = this.m_size;
        int n = this.m_children.size();
        for (int i = 0; i < n; ++i) {
            Node node2 = ((Node)this.m_children.get(i)).copy();
            node2.m_parent = node;
            node.m_children.add(node2);
        }
        return node;
    }

    /**
     * Unnamed leaves skip both checks, so a node may hold any number of them. A named leaf must
     * differ from every named child, leaf or section.
     */
    Node addLeaf(String string, int n, ArrayList arrayList) throws MatrixScriptException {
        if (string != null) {
            MatrixScriptException matrixScriptException;
            if (Parser.isReservedWord(string)) {
                matrixScriptException = new MatrixScriptException(1073741864, string);
                throw matrixScriptException;
            }
            for (int i = 0; i < this.m_children.size(); ++i) {
                String string2;
                Node node = (Node)this.m_children.get(i);
                if (node.m_name == null || !node.m_name.equals(string)) continue;
                string2 = "";
                // Builds the dotted path of this node for the message: all path entries but the
                // last, each followed by a dot, then this node's name; path ["a", "b"] gives
                // "a.b".
                for (int j = 0; j < this.m_path.length - 1; ++j) {
                    string2 = string2 + this.m_path[j] + ".";
                }
                matrixScriptException = new MatrixScriptException(1073741865, string, string2 + this.m_name);
                throw matrixScriptException;
            }
        }
        Node node = new Node(this.m_template, string, this, this.m_dataList, arrayList, n);
        this.m_children.add(node);
        return node;
    }

    /**
     * Walks or creates one section per array element and finally adds the leaf at the end of the
     * path. For example, ["a", "b"] with leaf name "x" reuses or creates section "a" under this
     * node, then "b" under it, then adds "x".
     */
    Node addBranch(String[] arrstring, String string, int n, ArrayList arrayList) throws MatrixScriptException {
        MatrixScriptException matrixScriptException;
        if (arrstring == null || arrstring.length == 0) {
            matrixScriptException = new MatrixScriptException(1073741866);
            throw matrixScriptException;
        }
        String string2 = arrstring[0];
        if (Parser.isReservedWord(string2)) {
            matrixScriptException = new MatrixScriptException(1073741864, string2);
            throw matrixScriptException;
        }
        String[] arrstring2 = new String[arrstring.length - 1];
        System.arraycopy(arrstring, 1, arrstring2, 0, arrstring2.length);
        // Only the last child may be reused as the next section; a same-named child found earlier
        // makes the call throw. A new child is therefore appended after the existing ones.
        int n2 = this.m_children.size() - 1;
        for (int i = 0; i <= n2; ++i) {
            Node node = (Node)this.m_children.get(i);
            if (node.m_name == null || !node.m_name.equals(string2)) continue;
            if (i != n2) throw new MatrixScriptException(1073741867, string2);
            if (arrstring2.length == 0) {
                return node.addLeaf(string, n, arrayList);
            }
            return node.addBranch(arrstring2, string, n, arrayList);
        }
        // New intermediate sections start with an empty command list, offset -1 and the parent's
        // current data list.
        Node node = new Node(this.m_template, string2, this, this.m_dataList, new ArrayList(), -1);
        this.m_children.add(node);
        if (arrstring2.length == 0) {
            return node.addLeaf(string, n, arrayList);
        }
        return node.addBranch(arrstring2, string, n, arrayList);
    }

    void build(OutputSheet outputSheet) throws MatrixScriptException {
        this.buildChildren(outputSheet);
    }

    void buildChildren(OutputSheet outputSheet) throws MatrixScriptException {
        Node node;
        int n;
        int n2;
        // Leaves run first, so their data lists reach this section before its child sections are
        // built and pruned.
        for (n = 0; n < this.m_children.size(); ++n) {
            node = (Node)this.m_children.get(n);
            if (!node.isLeaf()) continue;
            node.buildLeaf(outputSheet);
        }
        // drop sections that have no data or whose required data is empty
        for (n = 0; n < this.m_children.size(); ++n) {
            node = (Node)this.m_children.get(n);
            if (node.isLeaf()) continue;
            node.buildChildren(outputSheet);
            // Keep flag: it stays 1 only if the section has at least one Data and no required Data
            // is empty after its own subtree was built.
            n2 = 1;
            int n3 = node.m_dataList.size();
            if (n3 != 0) {
                for (int n4 = 0; n4 < n3; ++n4) {
                    Data data = (Data)node.m_dataList.get(n4);
                    if (data.size() != 0 || !data.getIsRequired()) continue;
                    n2 = 0;
                    break;
                }
            } else {
                n2 = 0;
            }
            if (n2 == 0) {
                this.m_children.remove(n);
                // Steps back so the child that shifted into the removed slot is still checked.
                --n;
            }
        }
    }

    /**
     * Leaves directly under the root keep their data to themselves; deeper leaves overwrite the
     * data list of their whole enclosing section, sibling leaves included.
     */
    void buildLeaf(OutputSheet outputSheet) throws MatrixScriptException {
        if (this.m_commands != null) {
            if (this.m_commands.size() > 0) {
                try {
                    outputSheet.getInvoker().invoke(outputSheet, this);
                }
                catch (MatrixScriptException matrixScriptException) {
                    // A failing command is handed to the output sheet together with this leaf's
                    // template offset.
                    outputSheet.throwTreeBuildException(this.m_srcOffset, matrixScriptException);
                }
            }
            if (this.m_parent.m_parent != null) {
                this.m_parent.setDefaultDataList(this.m_dataList);
            }
            this.m_commands = null;
        }
    }

    void write(OutputSheet outputSheet) throws MatrixScriptException {
        // A leaf is written only if it has data and none of its required Data entries is empty;
        // sections recurse in child order.
        if (this.isLeaf()) {
            Data data;
            int n2 = this.m_dataList.size();
            if (n2 == 0) {
                return;
            }
            for (int i = 0; i < n2; ++i) {
                data = (Data)this.m_dataList.get(i);
                if (data.size() != 0 || !data.getIsRequired()) continue;
                return;
            }
            outputSheet.writeNode(this);
        } else {
            for (Node node : (ArrayList<Node>)this.m_children) {
                node.write(outputSheet);
            }
        }
    }

    public void addToNamedRange(String string) {
        this.m_namedRanges.add(string);
    }

    public ArrayList getNamedRanges() {
        return this.m_namedRanges;
    }

    /**
     * For a leaf this returns the parent of its section, not the section itself, since the call
     * moves up one level before the section step. The root has no parent and throws.
     */
    public Node getSectionParent() throws MatrixScriptException {
        if (this.isLeaf()) {
            return this.m_parent.getSectionParent();
        }
        if (this.m_parent == null) {
            throw new MatrixScriptException(1073741871);
        }
        return this.m_parent;
    }

    public void setOutputOffset(int n) {
        this.m_dstOffset = n;
    }

    public int getOutputOffset() {
        return this.m_dstOffset;
    }

    /**
     * Data without a name always occupies or replaces slot 0, whatever is there; named Data
     * replaces the entry with the same name or is appended.
     */
    public void setData(Data data) {
        String string = data.getName();
        if (string == null) {
            if (this.m_dataList.size() == 0) {
                this.m_dataList.add(data);
            } else {
                this.m_dataList.set(0, data);
            }
            return;
        }
        for (int i = 0; i < this.m_dataList.size(); ++i) {
            String string2 = ((Data)this.m_dataList.get(i)).getName();
            if (string2 == null || !string2.equals(string)) continue;
            this.m_dataList.set(i, data);
            return;
        }
        this.m_dataList.add(data);
    }

    /**
     * Each node in the subtree gets its own shallow copy of the list, since the original list is
     * passed down and cloned at every level.
     */
    public void setDefaultDataList(ArrayList arrayList) {
        this.m_dataList = (ArrayList)arrayList.clone();
        for (Node node : (ArrayList<Node>)this.m_children) {
            node.setDefaultDataList(arrayList);
        }
    }

    public ArrayList getDataList() {
        return this.m_dataList;
    }

    /**
     * A null name returns the first entry; an empty list or an unknown name throws.
     */
    public Data getData(String string) throws MatrixScriptException {
        int n = this.m_dataList.size();
        if (n == 0) {
            throw new MatrixScriptException(1073741868);
        }
        if (string == null) {
            return (Data)this.m_dataList.get(0);
        }
        for (int i = 0; i < n; ++i) {
            Data data = (Data)this.m_dataList.get(i);
            if (data.getName() == null || !string.equals(data.getName())) continue;
            return data;
        }
        throw new MatrixScriptException(1073741869, string);
    }

    public int getTemplateOffset() {
        return this.m_srcOffset;
    }

    ArrayList getCommands() {
        return this.m_commands;
    }

    public boolean isLeaf() {
        return this.m_children.size() == 0;
    }

    /**
     * A leaf below a nested section duplicates that whole section; a section, or a leaf directly
     * under the root, is copied and inserted right after itself.
     */
    void createSiblingClone() throws MatrixScriptException {
        if (this.isLeaf() && this.m_parent.m_parent != null) {
            this.m_parent.createSiblingClone();
        } else {
            Node node = this.copy();
            this.m_parent.insert(this, node);
        }
    }

    /**
     * Throws if the given node is not a direct child, leaving the children unchanged.
     */
    void insert(Node node, Node node2) throws MatrixScriptException {
        int n = this.m_children.size();
        for (int i = 0; i < n; ++i) {
            if ((Node)this.m_children.get(i) != node) continue;
            this.m_children.add(i + 1, node2);
            return;
        }
        throw new MatrixScriptException(1073741870);
    }

    /**
     * First climbs until it reaches a section whose path is a prefix of the target, then descends
     * through named child sections matching each next name, collecting every match, including
     * clones that share a name. For example, target ["a", "b"] from a leaf in section ["a", "c"]
     * climbs to ["a"], then returns each child section "b".
     */
    ArrayList findSectionNodes(String[] arrstring) {
        if (this.isLeaf()) {
            return this.m_parent.findSectionNodes(arrstring);
        }
        // A section deeper than the target cannot contain it, so the search moves up.
        if (arrstring.length < this.m_path.length) {
            return this.m_parent.findSectionNodes(arrstring);
        }
        int n = 0;
        while (n < this.m_path.length) {
            if (!this.m_path[n].equals(arrstring[n])) {
                if (this.m_parent != null) return this.m_parent.findSectionNodes(arrstring);
                return new ArrayList();
            }
            ++n;
        }
        if (this.m_path.length == arrstring.length) {
            ArrayList arrayList = new ArrayList(1);
            arrayList.add(this);
            return arrayList;
        }
        String string = arrstring[n];
        Iterator iterator = this.m_children.iterator();
        ArrayList arrayList = new ArrayList(100);
        while (iterator.hasNext()) {
            Node node = (Node)iterator.next();
            if (node.isLeaf() || node.m_name == null || !string.equals(node.m_name)) continue;
            ArrayList arrayList2 = node.findSectionNodes(arrstring);
            arrayList.addAll(arrayList2);
        }
        return arrayList;
    }

    /**
     * Collects only the leaves directly under the matched sections; a null name matches every leaf
     * there, including unnamed ones.
     */
    ArrayList findLeafNodes(String[] arrstring, String string) {
        ArrayList arrayList = this.findSectionNodes(arrstring);
        if (arrayList.size() == 0) {
            return arrayList;
        }
        ArrayList arrayList2 = new ArrayList(arrayList.size() * 3);
        Iterator iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            Node node = (Node)iterator.next();
            for (Node node2 : (ArrayList<Node>)node.m_children) {
                if (!node2.isLeaf() || string != null && (node2.m_name == null || !node2.m_name.equals(string))) continue;
                arrayList2.add(node2);
            }
        }
        return arrayList2;
    }

    /**
     * Returns this node itself when it has no leaf children, so the result is never null.
     */
    Node getFirstLeaf() {
        Iterator iterator = this.m_children.iterator();
        while (iterator.hasNext()) {
            Node node = (Node)iterator.next();
            if (!node.isLeaf()) continue;
            return node;
        }
        return this;
    }

    public void setSize(int n) {
        this.m_size = n;
    }

    public int getSize() {
        return this.m_size;
    }

    void setMergeKey(Token token) {
        this.m_mergeKeyToken = token;
    }

    Token getMergeKey() {
        return this.m_mergeKeyToken;
    }

    /**
     * Debug dump of the subtree, indented two spaces per ancestor. Each named node shows its
     * template offset and identity hash; the root shows as <root> when it is unnamed and has a
     * negative offset.
     */
    public String toString() {
        String string = "";
        Node node = this.m_parent;
        while (node != null) {
            string = string + "  ";
            node = node.m_parent;
        }
        if (this.m_name != null) {
            string = string + "[" + this.m_srcOffset + "] " + this.m_name + "   " + Integer.toHexString(super.hashCode()) + "\n";
        } else if (this.m_srcOffset < 0) {
            string = string + "<root>\n";
        } else {
            string = string + "[" + this.m_srcOffset + "] <empty> " + Integer.toHexString(super.hashCode()) + "\n";
        }
        for (int i = 0; i < this.m_children.size(); ++i) {
            node = (Node)this.m_children.get(i);
            string = string + node.toString();
        }
        return string;
    }
}
