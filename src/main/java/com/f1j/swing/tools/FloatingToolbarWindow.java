package com.f1j.swing.tools;

import com.f1j.swing.common.JDKAdapter;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JWindow;

/** 
	Этот класс используется для отображения плавающих тулбаров.	
	<P>
	Используется за кулисами для реализации функциональности плавающих тулбаров.
*/
public class FloatingToolbarWindow extends JWindow {
	/// Ссылка на компонент-клиента
    private Component m_client;		
    private JPanel m_borderLayer;	///<Панель для отрисовки рамки вокруг клиентского компонента
    
    /**
     * Конструктор окна.
     * @param gpManager не используется
     * @param parentWindow будет использован в качестве owner`а окна
     * @param client клиентский компонент, который будет отображаться во всплывающем окне
     */
    public FloatingToolbarWindow(Group gpManager, Window parentWindow, Component client) {
        super(parentWindow);
        m_client = client;
        m_borderLayer = new BorderLayerPanel();
        restoreClient();
        getContentPane().add(m_borderLayer);
        // This call goes through the override below, so the window starts hidden and not
        // focusable.
        setVisible(false);
		JDKAdapter.getJDKAdapter().setFocusableWindowState(this,false); // скрытое окно не должно получать фокус
    }
    /// Добавляет клиента во всплывающее окно
    void restoreClient() {
		// Insets of 3 keep the client clear of the 2-pixel frame that BorderLayerPanel paints over
		// its edges. Weights of 1 with BOTH let the client fill the rest.
		GridBagConstraints gbc = new GridBagConstraints(0,0,
														1,1,
														1d,1d,
														GridBagConstraints.CENTER,
														GridBagConstraints.BOTH,
														new Insets(3,3,3,3),
														0,0);
        m_borderLayer.add(m_client,gbc);
    }
    /// Удаляет клиента из окна 
    void removeClient() {
        m_borderLayer.remove(m_client);
    }
    @Override
	public void setVisible(boolean b) {
        if (b) {
            ((JComponent)getContentPane()).revalidate();
            validate();
            setSize(getPreferredSize());
        }
        super.setVisible(b);
        JDKAdapter.getJDKAdapter().setFocusableWindowState(this,b);
    }
    /**
     * Отрисовка рамки.
     */
    class BorderLayerPanel extends javax.swing.JPanel {
        
        BorderLayerPanel() {
            super(new GridBagLayout());
        }
        
        @Override
		public void paint(Graphics g) {
            super.paint(g);
            // The frame is drawn after super.paint so it lies over the children. It uses the
            // active caption colour only while this window holds keyboard focus.
            g.setColor(JDKAdapter.getJDKAdapter().getKeyboardFocusedWindow()==FloatingToolbarWindow.this
                ? SystemColor.activeCaption
                : SystemColor.inactiveCaption
            );
            // draw borders
            g.fillRect(0,               0,               getWidth(),  2);
            g.fillRect(0,               0,               2,           getHeight());
            g.fillRect(0,               getHeight()-2,   getWidth(),  2);
            g.fillRect(getWidth()-2,    0,               2,           getHeight());
        }
    }
}
