/*
 * Adds combat and movement stats to an animated sprite. setLevel resets the position and, for the
 * listed levels, fills stats from fixed values, choosing between two level-0 sets by
 * GameCanvas.characterIndex. Levels 5 to 12 also get a second sprite built from
 * GameCanvas.hemoImage, which drawUnit keeps one pixel below the unit and setAction starts in
 * step. moveBy moves by moveStep inside fixed bounds, and isClear compares a point with the unit's
 * position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit extends Sprite {

    GameCanvas game;
    int id;
    int level;
    int health;
    int maxHealth;
    /**
     * Only level 0 sets energy and maxEnergy, both to 100.
     */
    int energy;
    int maxEnergy;
    int attack;
    int defense;
    /**
     * Set only by levels 5 to 12.
     */
    int minReach;
    int moveStep;
    /**
     * Only level 0 sets lives, to 2.
     */
    int lives;
    int facing;
    int direction;
    boolean active = true;
    int reach;
    int aggression;
    int interval;
    int hitRadius;
    static SpriteData[] spriteDataPool = new SpriteData[20];
    /**
     * Created by setLevel for levels 5 to 12 and null before that; drawUnit skips it while it is
     * null.
     */
    Sprite shadow;
    
    public Unit() {
        super();
    }
    
    public Unit(Image image, SpriteData data) {
        super(image, data);
    }

    public Unit(String s, String address) {
        super(s, address);
    }

    public void setLevel(int level) {
        // Position returns to 0,0 on every call, including unlisted levels.
        this.x = y = 0;
        this.level = level;       
        // Levels not listed keep the stats they already had. In each listed level, health and
        // maxHealth are equal.
        switch (this.level) {
             case 0:    
                 // The two level-0 sets differ in moveStep (5 or 3), reach (80 or 95) and attack
                 // (10 or 15). Neither sets minReach or a shadow.
                 if (GameCanvas.characterIndex == 0) {                 
                  this.moveStep = 5;                
                  this.reach = 80;
                  this.aggression = -30;
                  this.interval = 20;
                  this.hitRadius = 5;
                          this.health = 100;
                        this.maxHealth = 100;
                        this.energy = 100;
                       this.maxEnergy = 100;
                      this.attack = 10;
                  this.defense = 5;
                this.lives = 2;
              } else {
                  this.moveStep = 3;                
                  this.reach = 95;
                  this.aggression = -30;
                  this.interval = 20;
                  this.hitRadius = 5;
                          this.health = 100;
                        this.maxHealth = 100;
                        this.energy = 100;
                       this.maxEnergy = 100;
                      this.attack = 15;
                  this.defense = 5;
                this.lives = 2;
              } break;
              // Levels 5 to 12 share aggression 2 and interval 20, and each call builds a fresh
              // shadow sprite that replaces any earlier one.
              case 5:  
            {  
                this.moveStep = 2;  
                    this.minReach = 60;  
                   this.reach = 80;   
                          this.aggression = 2;  
                       this.interval = 20;   
                    this.hitRadius = 5;     
                          this.health = 60;   
                        this.maxHealth = 60;  
                      this.attack = 10;   
                        this.defense = 0;   
                        this.shadow = new Sprite(GameCanvas.hemoImage, GameCanvas.hemoFrames);  
                        break;      
            }
            case 6:  
            {  
                this.moveStep = 2;   
                this.minReach = 30;    
                    // Level 6's reach spans the whole screen width.
                    this.reach = GameCanvas.screenWidth;  
                          this.aggression = 2;  
                       this.interval = 20;     
                this.hitRadius = 10;         
                          this.health = 30;  
                        this.maxHealth = 30;    
                this.attack = 15;    
                        this.defense = 0;     
               this.shadow = new Sprite(GameCanvas.hemoImage, GameCanvas.hemoFrames);
            break;     
            }
            case 7:  
        {
                this.moveStep = 5;
            this.minReach = 50;          
            this.reach = 110;
            this.aggression = 2;
            this.interval = 20;
                 this.hitRadius = 10;
                          this.health = 30;
                        this.maxHealth = 30;
                this.attack = 15;
                        this.defense = 0;
               this.shadow = new Sprite(GameCanvas.hemoImage, GameCanvas.hemoFrames);
            break;
        }
         case 8:  
            {
                this.moveStep = 3;
              this.minReach = 50;     
            this.reach = 70;
                 this.aggression = 2;   
                     this.interval = 20;     
             this.hitRadius = 10;       
                       this.health = 50;    
                     this.maxHealth = 50;     
             this.attack = 15;      
                     this.defense = 5; 
                   this.shadow = new Sprite(GameCanvas.hemoImage, GameCanvas.hemoFrames);
                break;        
            }
        // Levels 9, 10 and 11 differ only in minReach: 65, 70 and 80.
        case 9: 
            {
                this.moveStep = 3;            
                this.minReach = 65;     
            this.reach = 90;      
                 this.aggression = 2; 
                     this.interval = 20;       
            this.hitRadius = 10;      
                      this.health = 100;  
                     this.maxHealth = 100;
                this.attack = 20;    
                        this.defense = 5;   
                this.shadow = new Sprite(GameCanvas.hemoImage, GameCanvas.hemoFrames);
            break;    
            }  case 10:  
            {
                this.moveStep = 3;           
               this.minReach = 70;        
            this.reach = 90;      
                 this.aggression = 2;  
                    this.interval = 20;   
                this.hitRadius = 10;      
                          this.health = 100;   
                        this.maxHealth = 100;    
                 this.attack = 20;    
                       this.defense = 5;      
                   this.shadow = new Sprite(GameCanvas.hemoImage, GameCanvas.hemoFrames);
                 break;        
            }
     case 11:  
        {
                this.moveStep = 3;            
                this.minReach = 80;      
             this.reach = 90;    
               this.aggression = 2;   
                   this.interval = 20;        
           this.hitRadius = 10;      
                        this.health = 100;    
                      this.maxHealth = 100;    
               this.attack = 20;     
                      this.defense = 5;    
                this.shadow = new Sprite(GameCanvas.hemoImage, GameCanvas.hemoFrames);
            break;        
            }
            // Level 12 has the highest health (150) and defense (7) of any listed level.
            case 12:  
            {
                this.moveStep = 2;           
               this.minReach = 80;    
              this.reach = 90;   
                this.aggression = 2;     
                  this.interval = 20;     
              this.hitRadius = 10;  
                         this.health = 150;  
                       this.maxHealth = 150;     
                this.attack = 20;   
                       this.defense = 7;   
                  this.shadow = new Sprite(GameCanvas.hemoImage, GameCanvas.hemoFrames);
                break;        
            } default:
                break;
       }
      }
    
    // 2 and 4 move along x, 1 and 3 along y
    public void moveBy(int direction) {
        // x stays within 15 to screenWidth - 15 and y within 108 to screenHeight. For example,
        // moveStep 5 from x 18 in direction 2 gives 13, which is clamped to 15. Other direction
        // values do nothing.
        switch (direction) {          
            case 2:
                this.x -= (this.moveStep);
                    if (this.x < 15) {                            
                        this.x = 15;
                    }
                    break;   
            case 4:
                this.x += (this.moveStep);
                    if (this.x > GameCanvas.screenWidth - 15) {                   
                        this.x = (GameCanvas.screenWidth - 15);
                    }    
                    break;
            case 3:
                this.y -= (this.moveStep);
                    if (this.y < 108) {                            
                        this.y = 108;
                    }
                    break;   
            case 1:
                this.y += (this.moveStep);
                    if (this.y > GameCanvas.screenHeight) {                 
                        this.y = (GameCanvas.screenHeight);
                    }    
                    break;  
                default:
              break;      
        }
       }
    
    public void setAction(byte action) {
        // Only even values from 0 to 20 are taken. Any other value leaves action as it was, but
        // the animation still restarts.
        switch (action) {          
            case 0:
              this.action = 0;
                 break;
            case 2:
                 this.action = 2;
                 break;
            case 4:
                 this.action = 4;
                 break;
            case 6:
                 this.action = 6;
                  break;
             case 8: 
                 this.action = 8;
                  break;
              case 10:      
                   this.action = 10;
                   break;
              case 12:
                   this.action = 12;
                   break;
              case 14:  
                   this.action = 14;
                    break;
               case 16:
                    this.action = 16;
                    break;
               case 18:
                    this.action = 18;
                    break;
               case 20:
                    this.action = 20;
                break;
               default:
                break;
        }  
      // The animation index is action plus facing. The shadow starts the same index so both stay
      // in step.
      startAnim(this.action + this.facing);
      if (this.shadow != null) {
         this.shadow.startAnim(this.action + this.facing);
        }
       }    
   
    /**
     * An inactive unit draws nothing. The body draws and advances first; the shadow then takes the
     * unit's position one pixel lower and draws over it.
     */
    public void drawUnit(Graphics g) {
        if (active) {  
        super.draw(g, false, 0);
           if(this.shadow != null)  {
            this.shadow.x = this.x;
            this.shadow.y = (this.y + 1);
            this.shadow.draw(g, false, 0);
        } return;
     }
    }
 
    /**
     * Returns false only when the point equals the unit's position exactly: for a unit at (40,
     * 120), (40, 120) gives false and (41, 120) gives true.
     */
    public boolean isClear(int x, int y) {
        if (x < this.x || y < this.y || x > this.x || y > this.y) {
            return true;
        }
        return false;
    }
}
