/*
 * Builds a styled point-of-sale command button whose background comes from a lookup chain: the
 * per-title option "C-"+title, then a built-in color table keyed by title, then the shared
 * "Function" option, then PosTheme.FUNCTION_BG. When an ImageIcon is given and the readable text
 * color for that background is white, the icon is recolored into a white silhouette so it stays
 * visible. refreshTheme reruns the same lookup and styling after theme changes. clone makes a
 * fresh button with the same title, icon and listener, and adds mouse shortcuts that run the pay
 * or drawer commands directly for the cash, debit and open-drawer titles.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.Color;
import java.awt.event.MouseAdapter;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.SalesPanel;

public class FunctionButton extends JButton implements ISButton{

	/**
	 * Keeps the icon as passed in, untinted, so refreshTheme and clone can recolor from the
	 * original rather than from an already tinted copy.
	 */
	private Icon icon = null;
    String title;
    SamActionListener actionListener;

	public FunctionButton(String title) {
        super(title);
		this.title = title;
		Color bg = getBK(title);
		if (bg == null) bg = PosTheme.FUNCTION_BG;
		setFont(BarOption.getCmdCustFont());
		PosTheme.styleFunctionButton(this, bg);
    }

	public FunctionButton(String title, Icon icon) {
		super(title, icon);
		this.title = title;
		this.icon = icon;
		Color bg = getBK(title);
		if (bg == null) bg = PosTheme.FUNCTION_BG;
		setFont(BarOption.getCmdCustFont());
		PosTheme.styleFunctionButton(this, bg);
		// Only an ImageIcon can be tinted, because tintIcon needs its Image; other Icon types keep
		// their own colors.
		if (icon instanceof ImageIcon) {
			setIcon(adaptIconForBackground((ImageIcon) icon, bg));
		}
		// Places the label centered under the icon instead of beside it.
		setHorizontalTextPosition(SwingConstants.CENTER);
		setVerticalTextPosition(SwingConstants.BOTTOM);
	}
	
	/**
	 * A configured "C-"+title color beats the built-in table; the result can still be null when no
	 * "Function" option is set, so callers fall back to PosTheme.FUNCTION_BG.
	 */
	private Color getBK(String title){
		Color color = BarOption.getBK("C-"+title);
		if (color == null) {
			color = getDefaultBKColor(title);
			if (color==null)
				color = BarOption.getBK("Function");
        }
		return color;
	}

	public void refreshTheme() {
		Color bg = getBK(title);
		if (bg == null) bg = PosTheme.FUNCTION_BG;
		PosTheme.styleFunctionButton(this, bg);
		if (icon instanceof ImageIcon) {
			setIcon(adaptIconForBackground((ImageIcon) icon, bg));
		}
	}

	/**
	 * Branches are tested top to bottom and the first match wins, so CANCEL_ALL gets 0xF28C28;
	 * unknown titles return null.
	 */
	private Color getDefaultBKColor(String title) {
		if (title.equals(BarFrame.consts.CASH())){
			return new Color(0x58B96B);
		}else if (title.equals(BarFrame.consts.DEBIT())){
			return new Color(0x3E73C9);
        }else if (title.equals(BarFrame.consts.OpenDrawer())){
			return new Color(0x8C62B9);
        }else if (title.equals("Repayment") || title.equals("REPAYMENT") || title.equals(BarFrame.consts.LOTO_PAY())) {
			return new Color(0x1F98A6);
        }else if (title.equals("Loan Out") || title.equals("LOAN OUT") || title.equals(BarFrame.consts.INSTANT_PAY())) {
			return new Color(0xF46A5C);
        }else if (title.equals(BarFrame.consts.BOTTLE_PAY())) {
			return new Color(0x3F6795);
		} else if (title.equals(BarFrame.consts.CANCEL_ALL())) {
			return new Color(0xF28C28);
        }else if (title.equals(BarFrame.consts.HOLD_ORDER())) {
			return new Color(0x8E5AB5);
		}
		else if (title.equals(BarFrame.consts.BILLINGHISTORY())) {
			return  new Color(0x5A84C6);
        }else if (title.equals(BarFrame.consts.END_SHIFT())) {
			return  new Color(0x8E8E93);
        }else if (title.equals(BarFrame.consts.SPLIT_BILL()) 
        		|| title.equals(BarFrame.consts.AddBill())
        		|| title.equals(BarFrame.consts.VolumnDiscount())){
			return PosTheme.FUNCTION_WARN_BG;
        }else if (title.equals(BarFrame.consts.DISC_ITEM()) || title.equals(BarFrame.consts.CANCEL_ALL())  || title.equals(BarFrame.consts.VOID_ORDER())  ){
			return new Color(0xC7D2E5);
        }else if (title.equals(BarFrame.consts.TEMPORARY_BILL()) || title.equals(BarFrame.consts.SEND())){
			return new Color(0x2E5C86);
		}
		return null;
	}
	
	/**
	 * Overload for SamActionListener; stores the listener so clone can attach it again, and points
	 * the listener at this button as its source.
	 */
	public void addActionListener(SamActionListener actionListener) {
		super.addActionListener(actionListener);
		this.actionListener = actionListener;        
		actionListener.setSourceBtn(this);    
	}

	@Override
	public JComponent clone() {
		// Passes the original icon so the new button's constructor redoes the tinting for its own
		// background.
		FunctionButton btn = new FunctionButton(title,icon);
		btn.addActionListener(actionListener);
		// From here the shared listener reports the clone as its source button, not this one.
		actionListener.setSourceBtn(btn);
		if(title.equals(BarFrame.consts.CASH()) || title.equals(BarFrame.consts.DEBIT())){
			btn.addMouseListener(new MouseAdapter(){
				public void mouseClicked(java.awt.event.MouseEvent e) {
					// A non-left click pays the exact amount directly.
					if (!javax.swing.SwingUtilities.isLeftMouseButton(e)) {
						e.consume();
						try {
							org.fentaro.client.platform.bar.action.Cmd_Pay.getInstance().actionPerformed(new java.awt.event.ActionEvent(btn, 1, null));
							// If Cmd_Pay leaves the bill on the sales panel with no ordered
							// dishes, the exact-amount shortcut is skipped.
							if(((SalesPanel)BarFrame.instance.panels[2]).billPanel.getOrderedDishAry().size()== 0){						
								return;
							}
							BarFrame.payDlg.triggerExactShortcut();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return;
					}
					// Click-count checks run only for left clicks, after the non-left branch.
					if(e.getClickCount()==2) {
						BarFrame.setStatusMes("Double clicked ");
						e.consume();
						try {
							org.fentaro.client.platform.bar.action.Cmd_Pay.getInstance().actionPerformed(new java.awt.event.ActionEvent(btn, 1, null));
							BarFrame.payDlg.triggerExactShortcut();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}else if(e.getClickCount()==3) {
						BarFrame.setStatusMes("Trible clicked ");
						e.consume();
						try {
							org.fentaro.client.platform.bar.action.Cmd_Pay.getInstance().actionPerformed(new java.awt.event.ActionEvent(btn, 1, null));
							BarFrame.payDlg.triggerExactShortcut();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				});
		} else if(title.equals(BarFrame.consts.OpenDrawer())) {
			// Only non-left clicks open the drawer here; left clicks go through the regular action
			// listener.
			btn.addMouseListener(new MouseAdapter() {
				public void mouseClicked(java.awt.event.MouseEvent e) {
					if (!javax.swing.SwingUtilities.isLeftMouseButton(e)) {
						e.consume();
						try {
							org.fentaro.client.platform.bar.action.Cmd_OpenDrawer.getInstance().actionPerformed(new java.awt.event.ActionEvent(btn, 1, null));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			});
		}
		return btn;
	}

	/**
	 * Tints only when the readable text color is white, that is, on dark backgrounds; otherwise
	 * the icon is returned unchanged.
	 */
	private javax.swing.Icon adaptIconForBackground(ImageIcon originalIcon, Color bg) {
		Color targetColor = PosTheme.readableTextColor(bg);
		if (!Color.WHITE.equals(targetColor)) return originalIcon;

		return tintIcon(originalIcon, targetColor);
	}

	/**
	 * Draws the icon scaled into an ARGB buffer, then fills it with SrcIn, which keeps each
	 * pixel's alpha but replaces its color, giving a solid silhouette; a zero or negative size
	 * returns the original.
	 */
	private javax.swing.Icon tintIcon(ImageIcon originalIcon, Color tintColor) {
		int width = originalIcon.getIconWidth();
		int height = originalIcon.getIconHeight();
		if (width <= 0 || height <= 0) return originalIcon;

		java.awt.image.BufferedImage tinted = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g2 = tinted.createGraphics();
		try {
			java.awt.Image sourceImage = originalIcon.getImage();
			g2.drawImage(sourceImage, 0, 0, width, height, null);
			g2.setComposite(java.awt.AlphaComposite.SrcIn);
			g2.setColor(tintColor);
			g2.fillRect(0, 0, width, height);
		} finally {
			// Dispose runs in finally so the Graphics2D is released even if drawing throws.
			g2.dispose();
		}
		return new ImageIcon(tinted);
	}
	
}
